/*
 * Adapts account requests to the identity service behind IcsApi: it looks up, creates, updates and
 * deletes individual identities, and links or unlinks them to email-alert grouping identities.
 * Each account and alert operation opens a session, makes its backend calls and terminates the
 * session in a finally block. Incoming AccountDTOs pass through convertFromImplNeutral, which
 * checks email, country, graduation year, specialties and professions against LovFileProcessor
 * lists and builds an Identity; identities come back out through converttoImplNeutralForm.
 * Professions are stored as professionTierN/index properties built by establishProfessionTiers and
 * read back through reduceProfs. Lookup by email or id, update, the creation duplicate check and
 * adding an alert treat only identities whose state is "enabled" as live.
 */
package com.gartebex.bsi.restapi.service.adaptor;

import com.gartebex.bsi.restapi.dto.AccountDTO;
import com.gartebex.bsi.restapi.exception.RestAPIBadParameterException;
import com.gartebex.bsi.restapi.exception.RestAPIResourceNotFoundException;
import com.gartebex.bsi.restapi.ics.net.BSIRestIcsApi;
import com.gartebex.bsi.restapi.utils.LovFileProcessor;
import com.gartebex.ics.model.Authentication;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.model.ModelFactory;
import com.gartebex.ics.model.impl.IdImpl;
import com.gartebex.ics.model.impl.IdentityImpl;
import com.gartebex.ics.net.IcsApi;
import com.gartebex.ics.net.MultipleIdentityException;
import com.gartebex.ics.net.Session;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ICSServiceAdaptor implements ServiceAdaptor {
	
	/**
	 * Backend client used by every account operation; accountCreation also casts it to
	 * BSIRestIcsApi, so the injected bean must be of that type for creation to work.
	 */
	private IcsApi icsApi;
	/**
	 * Source of the reference lists (profession tiers, specialties, country codes) used to
	 * validate and map incoming values.
	 */
	private LovFileProcessor lovFileProcessor;

	@Autowired
	public void setIcsApi(IcsApi icsApi) {
		this.icsApi = icsApi;		
	}
	
	@Autowired
		public void setLovFileProcessor(LovFileProcessor lovFileProcessor) {
			this.lovFileProcessor = lovFileProcessor;
		}
	
	private static final Logger LOG = Logger.getLogger(ICSServiceAdaptor.class);

	@Override
	public List<AccountDTO> accountByEmail(String email) throws Exception {
		
		LOG.info("calling account By Email");
		
		Session icsSession = null;
		List<AccountDTO>  accountList = new ArrayList<AccountDTO>(); 
		
		try {

			icsSession = icsApi.createSession();

			// The search value is lower-cased first; disabled identities are dropped below, so an
			// empty list means no enabled match.
			List<Identity> identities = icsApi.findIdentitiesByPropertyValue(icsSession, "emailAddress",
					email.toLowerCase());

			for (Identity identity : identities) {
				
				if (this.isIdentityEnabled(identity)){
					AccountDTO account = converttoImplNeutralForm(identity);
					accountList.add(account);					
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// A failure while terminating is logged and rethrown; because it is thrown from
				// finally, it replaces any exception raised in the try block.
				if (icsSession != null) icsApi.terminateSession(icsSession);
			} catch (Exception e) {
				LOG.info(e.getMessage());
				throw e;
			}
		}

		return accountList;

	}
	
	//use contextual method to reduce profession multiples: for each tier from 3 down, drop lower-tier keys sharing the same index
	private Set<String> reduceProfs(Integer tierSuffix, Set<String> profs){
		
		// Base case once tiers 3, 2 and 1 have been processed; the set passed in is modified in
		// place and returned.
		if (tierSuffix == 0) return profs;
		
		String keyPrefix = "professionTier" + tierSuffix;

		// Removals are collected and applied after the loop so profs is not changed while it is
		// being iterated.
		List<String> removes = new ArrayList<String>();
		for (String prof: profs){
			if (prof.startsWith(keyPrefix)){
				String tiersParts[] = prof.split("/");
				
				Iterator<String> iterator = profs.iterator();
				while (iterator.hasNext()){
					String item = iterator.next();

					// tiersParts[1] is the index after the slash; every other key with that index,
					// whatever its tier, is dropped. Example: {professionTier1/0,
					// professionTier2/0, professionTier3/0, professionTier1/1} becomes
					// {professionTier3/0, professionTier1/1} after the tier-3 pass.
					if (item.endsWith("/"+tiersParts[1]) && !item.equals(prof)){
						removes.add(item);
					}
				}
			}			
		}
		
		profs.removeAll(removes);
		
		// Recursing to the next lower tier means each index ends up keeping only its
		// highest-numbered tier key.
		return reduceProfs(tierSuffix-1,profs);
		
	}

	public AccountDTO converttoImplNeutralForm(Identity id)  {

		StringBuilder uberAddress = new StringBuilder();
		addAddressLine(uberAddress, id.getPropertyValue("address1/0"));
		addAddressLine(uberAddress, id.getPropertyValue("address2/0"));
		addAddressLine(uberAddress, id.getPropertyValue("address3/0"));
		addAddressLine(uberAddress, id.getPropertyValue("address4/0"));
		List<String> professions = new ArrayList<String>();
		final Map<String, String> mapProps = id.getProperties();
		
		Set<String> keyProps = mapProps.keySet();
		
		// Only key names are gathered here; reduceProfs keeps the most specific tier key per
		// profession index, and the values are looked up afterwards.
		Set<String> profProps = new HashSet();
		for (String prop: keyProps){
			if (prop.startsWith("professionTier")){
				profProps.add(prop);
			}
		}
		
		Set<String> professionKeys = reduceProfs(3,profProps); 
						
		for (String professionKey : professionKeys) {
			professions.add(mapProps.get(professionKey));
		}
		
		List<String> specialties = new ArrayList<String>();
		// Only slots 0 to 3 are read, and blank ones are skipped so gaps leave no empty entries.
		for (int i = 0; i < 4; i++) {
			String specialtyKey = "medicalSpecialty/" + i;
			String specialty = id.getPropertyValue(specialtyKey);
			if ((specialty!=null) && StringUtils.isNotBlank(specialty)){
				specialties.add(specialty);
			}
		}
						
		AccountDTO accountDTO = new AccountDTO();
		accountDTO.setAccountId(id.getId().getValue());
		accountDTO.setBmaNumber(id.getPropertyValue("bmaMemberNumber"));
		accountDTO.setCountry(id.getPropertyValue("country/0"));
		accountDTO.setProvince(id.getPropertyValue("county/0"));
		accountDTO.setEmail(id.getPropertyValue("emailAddress/0"));
		accountDTO.setAddress(uberAddress.toString());
		accountDTO.setGivenName(id.getPropertyValue("forename"));
		accountDTO.setFamilyName(id.getPropertyValue("familyName"));		
		accountDTO.setTelephone(id.getPropertyValue("phoneDirect/0"));
		accountDTO.setTitle(id.getPropertyValue("titlePrefix"));
		accountDTO.setPostalCode(id.getPropertyValue("postcode/0"));
		accountDTO.setOrganisation(id.getPropertyValue("placeOfWork"));
		accountDTO.setCity(id.getPropertyValue("town/0"));
		accountDTO.setProfessions(professions);
		accountDTO.setSpecialties(specialties);
		
		String graduationYear = id.getPropertyValue("qualificationDate");
				
		if ((graduationYear!=null) && StringUtils.isNotBlank(graduationYear)){
			// convertFromImplNeutral stores the year followed by "-01-01", so "1998-01-01" yields
			// "1998".
			accountDTO.setGraduationYear(graduationYear.substring(0, 4));
		}
					
		if( id.getAuthentications()!=null && id.getAuthentications().size()>0){
			for (Authentication auth:  id.getAuthentications()) {
				// The stored password is never copied out; a fixed marker is set if any
				// authentication has a non-blank password, otherwise the field stays unset.
				if (StringUtils.isNotBlank(auth.getPassword())){
					accountDTO.setPassword("-password has been set-");
				}
			}
		}

		return accountDTO;
	}
	
	private void addAddressLine(StringBuilder address, String value){
		// Blank or null values are skipped and a newline goes only between lines, so "A", null,
		// "B" gives "A\nB".
		if (StringUtils.isBlank(value)) return;
		
		if (address.length()>0){
			address.append('\n');
		}
		address.append(value);
	}
		
	@Override
	public Map<String, String> establishProfessionTiers(List<String> professions)  {
		Map<String, String> professionTierMap = new HashMap<>();
		// idx is the profession's position in the list, so every tier key derived from the nth
		// profession ends in /n, the same index primaryProfession uses.
		Integer idx=0;			
		for (String profession : professions) {
			establishTier(profession, idx, professionTierMap);
			idx++;
		}
		return professionTierMap;
	}

	private Map<String, String>  establishTier(String profession, Integer idx, Map<String, String> map)  {
		String tierKey = profession;
		// Walks up from the profession: a tier-3 entry is stored under professionTier3 and
		// replaced by its tier-2 parent, then the same step maps tier 2 to tier 1. Example: P with
		// parent Q, whose parent R is a tier-1 group, gives professionTier3/0=P,
		// professionTier2/0=Q, professionTier1/0=R.
		String tier2Key = lovFileProcessor.getMapTier3().get(profession);
		if (tier2Key != null) {
			map.put("professionTier3/" + idx, tierKey);
			tierKey = tier2Key;
		}
		
		String tier1Key = lovFileProcessor.getMapTier2().get(tierKey);
		if (tier1Key != null) {
			map.put("professionTier2/" + idx, tierKey);
			tierKey = tier1Key;
		}
		
		// The value reached is stored as tier 1 if it is a tier-1 group or a tier-1 profession; if
		// it is neither, no tier-1 key is written for this index.
		if (lovFileProcessor.getTier1Groups().contains(tierKey)){
			map.put("professionTier1/" + idx, tierKey);
		}
		
		if (lovFileProcessor.getSetProfessions1().contains(tierKey)){
			map.put("professionTier1/" + idx, tierKey);			
		}
			
		return map;
	}
		
	//collect under "error" the professions not found in any of the professionTier{1,2,3} lists
	public Map<String, String> validateProfessions(List<String> professions){
		Map<String, String> map = new HashMap();
		
		for (String profession : professions) {
			
			if (!lovFileProcessor.getSetProfessions1().contains(profession) && !lovFileProcessor.getSetProfessions2().contains(profession) && !lovFileProcessor.getSetProfessions3().contains(profession)){
				 recordErrors(map, profession);
				}
			}
				
		return map;	
		}	

	/**
	 * All invalid professions share one "error" entry, comma-joined in input order: A then B gives
	 * "A,B".
	 */
	private void recordErrors(Map<String, String> map, String tierKey){
		String errorValues = map.get("error");
		
		if (errorValues!=null){
			map.put("error", errorValues+","+tierKey);
		}else{
			map.put("error", tierKey);
		}
	
		}
	
	public Identity convertFromImplNeutral(AccountDTO accountDTO) throws Exception  {
	
		// Builds an individual identity from the DTO and throws RestAPIBadParameterException at
		// the first failed check, so no partly built identity is returned.
		Identity identity = new IdentityImpl();
		identity.setProperty("type", IdentityType.INDIVIDUAL.getValue());
		
		String email = accountDTO.getEmail();
		if (StringUtils.isBlank(email)) {
			throw new RestAPIBadParameterException("Email must be specified");
		}
		
		//without any name the email address is used as the name
		if (StringUtils.isBlank(accountDTO.getGivenName()) && StringUtils.isBlank(accountDTO.getFamilyName())) {
			identity.setProperty("name", email);
		}else{
		// Given X and no family name gives "X"; both set gives "X Y".
		identity.setProperty("name", (StringUtils.defaultString(accountDTO.getGivenName()) + " " + StringUtils.defaultString(accountDTO.getFamilyName())).trim());
		}
		
		
		identity.setProperty("emailAddress/0", email);
		identity.setProperty("primaryContact/0", "true");
		identity.setProperty("forename", accountDTO.getGivenName());
		identity.setProperty("familyName", accountDTO.getFamilyName());
		identity.setProperty("bmaMemberNumber", accountDTO.getBmaNumber());
		identity.setProperty("county/0", accountDTO.getProvince());
		String countryCode = accountDTO.getCountry();
		if ((countryCode!=null) && StringUtils.isNotBlank(countryCode)){
			// The code is upper-cased before the lookup, so "gb" and "GB" both pass if "GB" is
			// listed; a blank or null code skips validation and is stored as it is.
			countryCode=countryCode.toUpperCase();
			if (lovFileProcessor.getCountryCodes().contains(countryCode))
			{	
				identity.setProperty("country/0", countryCode);
				identity.setProperty("primaryCountry", accountDTO.getCountry());			
			}
			else
			{
				throw new RestAPIBadParameterException("country code "+countryCode+" missing");
			}		
		}else
		{
			identity.setProperty("country/0", countryCode);
		}	
		// Both update dates are set to today as yyyy-MM-dd on every conversion, including updates.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		identity.setProperty("registrationLastUpdatedDate", sdf.format(new Date()));
		identity.setProperty("emailMatrixLastUpdatedDate",sdf.format(new Date()));

		if (accountDTO.getAddress() != null) {			
			identity = addAddressToIdentity(accountDTO,identity);		
		}

		identity.setProperty("postcode/0", accountDTO.getPostalCode());
		identity.setProperty("placeOfWork", accountDTO.getOrganisation());
		identity.setProperty("town/0", accountDTO.getCity());
		identity.setProperty("titlePrefix", accountDTO.getTitle());
		identity.setProperty("phoneDirect/0", accountDTO.getTelephone());
		
		String graduationYear = accountDTO.getGraduationYear();
		
		if ((graduationYear!=null) && StringUtils.isNotBlank(graduationYear)){
			Integer gradYearNum= 0;
			try{
				gradYearNum=Integer.parseInt(graduationYear);
				// Only years 1901 to 2499 are accepted; the out-of-range throw is caught by the
				// catch below along with parse errors, so both log a warning and raise the same
				// message.
				if(  (gradYearNum > 1900)  && (gradYearNum <2500) ){
					identity.setProperty("qualificationDate", graduationYear+"-01-01");
				}
				else {
					throw new RestAPIBadParameterException("Invalid Graduation Year " + graduationYear);
				}
			}
			catch (Exception e) {
			    LOG.warn("Invalid Graduation Year " + graduationYear);
				throw new RestAPIBadParameterException("Invalid Graduation Year " + graduationYear);
			}
		}			

		identity.setProperty("phoneDirect/0", accountDTO.getTelephone());
		List<String> specialties = accountDTO.getSpecialties();
		
		if ((specialties != null) && (specialties.size() > 0)) {
			Set<String> validSpecialties = lovFileProcessor.getSpecialties();
			Integer spIdx=0;
			List<String> invalidSpecialties = new ArrayList<>();
			
			for (String specialty : specialties) {
				if (validSpecialties.contains(specialty)) {
					// spIdx advances only for valid entries, so accepted specialties fill
					// consecutive slots from 0; any invalid one makes the whole conversion fail
					// after the loop, listing all invalid values.
					identity.setProperty("medicalSpecialty/" + spIdx,specialty);
					spIdx=spIdx+1;
				}else
				{
					invalidSpecialties.add(specialty);
				}
			}
			if (invalidSpecialties.size()>0)
			{
				throw new RestAPIBadParameterException("Invalid Specialties "+invalidSpecialties.toString());
			}
		}
		List<String> professions = accountDTO.getProfessions();
		if (professions != null) {
			List<String> validProfessions = lovFileProcessor.filterValidProfessions(professions);
			if (validProfessions.size()>0){
				
				Map<String, String> professionTiers = establishProfessionTiers(validProfessions);
				for (String professionTierKey : professionTiers.keySet()) {
					identity.setProperty(professionTierKey,professionTiers.get(professionTierKey));
				}
				for(int i = 0; i <validProfessions.size(); i++){
					// The first valid profession is marked primary and the rest not, using the
					// same indexes as the tier keys.
					identity.setProperty("primaryProfession/"+i,(i==0 ? "true" : "false"));
				}
				
			}
			if (validProfessions.size()!=professions.size()){
				// removeAll changes the DTO's own list, leaving only the rejected professions for
				// the message: [A, B] with only A valid reports [B].
				professions.removeAll(validProfessions);
				throw new RestAPIBadParameterException("Invalid Professions "+professions.toString());				
			}
		}		
		
		if (StringUtils.isNotBlank(accountDTO.getPassword())){
			Authentication authentication = ModelFactory.createAuthentication();
			// The email is used as the login name of the new authentication.
			authentication.setUsername(accountDTO.getEmail());
			authentication.setPassword(accountDTO.getPassword());
			identity.addAuthentication(authentication);
		}
		
		return identity;
	}


	private Identity addAddressToIdentity(AccountDTO accountDTO, Identity identity) throws Exception  {
		
		Integer idxNonBlank = 0 ;
		
		// Lines "A", "", "B", "C", "D", "E" give address1 A, address2 B, address3 C and address4
		// "D, E"; blank lines are skipped and not counted.
		StringReader sReader = new StringReader(accountDTO.getAddress());
		BufferedReader bReader = new BufferedReader(sReader);
		//non-blank lines after the third are collected into address4, separated by commas
		StringBuilder restOfAddress = new StringBuilder();
		
		String line;
		while ((line = bReader.readLine()) != null) {
			if (StringUtils.isNotBlank(line)){
				if (idxNonBlank < 3) {
					switch (idxNonBlank){
						case 0: identity.setProperty("address1/0", line);
						break;
						case 1: identity.setProperty("address2/0", line);
						break;
						case 2: identity.setProperty("address3/0", line);
						break;
					}
				}else{
					if (restOfAddress.length()>0) restOfAddress.append(", ");
					restOfAddress.append(line);
				}
				idxNonBlank++;
			}			
		}
		if (restOfAddress.length()>0) identity.setProperty("address4/0",restOfAddress.toString());
		return identity;
	}
	
	private List<Identity> filterEnabledAccounts(List<Identity> identities) {
		List<Identity> liveAccounts = new ArrayList<>();
		for (Identity identity : identities) {
			if (this.isIdentityEnabled(identity)) {
				liveAccounts.add(identity);
			}
		}
		return liveAccounts;
	}

	@Override
	public AccountDTO accountCreation(AccountDTO accountDTO) throws Exception {		

		Session icsSession = icsApi.createSession();
		Identity identity = null;
		try {

			String email = accountDTO.getEmail();
			if (StringUtils.isBlank(email)) {
				throw new RestAPIBadParameterException("Email must be specified");
			}
				
			List<Identity> identities = icsApi.findIdentitiesByPropertyValue(icsSession, "emailAddress",
					email.toLowerCase());
		
			// Only enabled identities with the same lower-cased email block creation; disabled
			// ones are ignored.
			if ((identities != null) && (filterEnabledAccounts(identities).size() > 0)){
				throw new RestAPIBadParameterException("email " + email + " already in use");
			}
		
			// If the injected IcsApi is not a BSIRestIcsApi, a ClassCastException is thrown here
			// before any identity is created.
			BSIRestIcsApi bsiIcsApi = (BSIRestIcsApi)icsApi;
			// A blank password creates a shell account; otherwise a full individual identity is
			// created, carrying the authentication added by convertFromImplNeutral.
			if (StringUtils.isBlank(accountDTO.getPassword())) {
				identity = bsiIcsApi.createIndividualShellAccount(icsSession, convertFromImplNeutral(accountDTO));
			}else{
				identity = bsiIcsApi.createIndividualIdentity(icsSession, convertFromImplNeutral(accountDTO));			
			}
		} finally {
			// The session is closed even when validation or creation throws; the result is
			// converted after closing, from the identity the create call returned.
			icsApi.terminateSession(icsSession);
		}
		return converttoImplNeutralForm(identity);
	}

	@Override
	public AccountDTO accountByaccountId(String accountId) throws Exception {
		
		LOG.info("calling account By Id");
		
		Session icsSession = null;
		AccountDTO account = null;		

		try {
			icsSession = icsApi.createSession();
			// Disabled identities are reported the same way as missing ones.
			Identity identity = icsApi.findIdentity(icsSession, new IdImpl(accountId));

			if (identity == null || !isIdentityEnabled(identity)) {
				throw new RestAPIResourceNotFoundException(" Id " + accountId + " cannot be found.");
			}

			account = converttoImplNeutralForm(identity);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (icsSession != null) icsApi.terminateSession(icsSession);
			} catch (Exception e) {
				throw e;
			}
		}

		return account;

	}

	@Override
	public AccountDTO updateAccountByAccountId(AccountDTO account) throws Exception {
		
		Session icsSession = icsApi.createSession();
		
		try {
			String accountId = account.getAccountId();
		
			Identity identity = icsApi.findIdentity(icsSession, new IdImpl(accountId));
		
			if (identity == null || !isIdentityEnabled(identity)) {
				throw new RestAPIResourceNotFoundException("Id " + accountId + " cannot be found.");
			}
		
			// The update identity is rebuilt wholly from the DTO, passing the same validation as
			// creation, then given the existing id.
			Identity identityUpdate = convertFromImplNeutral(account);
			identityUpdate.setId(new IdImpl(accountId));
		
			icsApi.updateIndividualIdentity(icsSession, identityUpdate);
		
			// Reading back after the update returns what is stored rather than what was sent.
			Identity updatedIdentity = icsApi.findIdentity(icsSession, new IdImpl(accountId));
		
			return converttoImplNeutralForm(updatedIdentity);
		} finally {
			icsApi.terminateSession(icsSession);
		}
	}

	@Override
	public AccountDTO deleteAccountByAccountId(String accountId) throws Exception {
		if (accountId == null) {
			throw new IllegalArgumentException("Account id cannot be null");
		}
		
		AccountDTO account = null;

		Session icsSession = null;
		try {
			icsSession = icsApi.createSession();
			
			// Deletion does not check whether the identity is enabled; the DTO returned is built
			// from the identity as read before deletion.
			Identity identity = icsApi.findIdentity(icsSession, new IdImpl(accountId));
			if (identity == null) {
				throw new RestAPIResourceNotFoundException("Id " + accountId + " cannot be found");
			}
			icsApi.deleteIndividualIdentity(icsSession, identity);
			account = converttoImplNeutralForm(identity);
		} catch (Exception e) {
			throw e;
		} finally {
			if (icsSession != null) {
				icsApi.terminateSession(icsSession);
			}
		}

		return account;
	}
	
	@Override
	public void addEmailAlert(String accountId, String emailAlert) throws Exception {
		final Session icsSession = icsApi.createSession();
		
		try {
			Identity identity = icsApi.findIdentity(icsSession, new IdImpl(accountId));
		
			if (identity == null) {
				throw new RestAPIBadParameterException("accountId does not exist");  
			}

			// Checks run in order: exists, individual, enabled, then the alert group is validated
			// before linking.
			if (!identity.getPropertyValue("type").equals(IdentityType.INDIVIDUAL.getValue())) {
				throw new RestAPIBadParameterException("this is not an individual account");//NOSONAR
			}
		
			if (!this.isIdentityEnabled(identity)) {
				throw new RestAPIBadParameterException("account is not enabled");//NOSONAR
			}
		
			this.validateEmailAlert(emailAlert);
		
			try {
				icsApi.assignParentIdentityByName(icsSession, identity, emailAlert);
			} catch (MultipleIdentityException mie ){
				throw new RestAPIBadParameterException("email alert name is not unique");//NOSONAR
			} catch (Exception e) {
				throw new RestAPIBadParameterException("error assigning parent"); //NOSONAR
			} 
		} finally {
			icsApi.terminateSession(icsSession);
		}

	}

	@Override
	public void removeEmailAlert(String accountId, String emailAlert) throws Exception {
		final Session icsSession = icsApi.createSession();

		try {
			Identity identity = icsApi.findIdentity(icsSession, new IdImpl(accountId));
		
			if (identity == null) {
				throw new RestAPIBadParameterException("accountId does not exist");//NOSONAR;
			}

			if (!identity.getPropertyValue("type").equals(IdentityType.INDIVIDUAL.getValue())) {
				throw new RestAPIBadParameterException("this is not an individual account");//NOSONAR;
			}

			// There is no enabled check here, so a disabled account can still be unlinked.
			this.validateEmailAlert(emailAlert);
		
			try {
				icsApi.removeParentIdentityByName(icsSession, identity, emailAlert);
			} catch (MultipleIdentityException mie ){
				throw new RestAPIBadParameterException("email alert name is not unique");//NOSONAR
			} catch (Exception e) {
				throw new RestAPIBadParameterException("error assigning parent"); //NOSONAR
			}
		} finally {
			icsApi.terminateSession(icsSession);
		}
		
	}
	
	
	private boolean validateEmailAlert(String emailAlert) throws Exception{
		
		List <Identity> emailAlerts = null;
		Session icsSession = null;
		
		try {
			// Opens a second session of its own while the caller's session stays open.
			icsSession = icsApi.createSession();
			emailAlerts = icsApi.findIdentitiesByPropertyValue(icsSession, "name", emailAlert);
		} catch (Exception e) {
			throw new RestAPIBadParameterException("error validating email alert");//NOSONAR
		} finally {
			if (icsSession != null) icsApi.terminateSession(icsSession);
		}
			
			if ((emailAlerts == null) || (emailAlerts.size() == 0)) { 
				throw new RestAPIBadParameterException("email alert does not exist");//NOSONAR
			}

			// Only the first identity with this name is checked, and its type must equal the
			// grouping type, ignoring case.
			if (!emailAlerts.get(0).getPropertyValue("type").equalsIgnoreCase(IdentityType.GROUPING.getValue())) {
				throw new RestAPIBadParameterException("this does not look like an email alert group");//NOSONAR
			}

			return true;
				
	}
	
	private boolean isIdentityEnabled(Identity identity) {
		// Calling equalsIgnoreCase on the literal means a missing state yields false instead of an
		// exception.
		return "enabled".equalsIgnoreCase(identity.getPropertyValue("state"));
	}

}
