/*
 * Maps account DTOs to and from ICS identities and runs lookups by email or id, creation and
 * update. Each public operation opens an ICS session, makes its calls, and terminates the session
 * in a finally block. Conversion from a DTO writes fixed property keys, many with a "/0" index. It
 * also checks the country, specialties and professions against the lists of the injected
 * LovFileProcessor and expands each profession into tier 1 to 3 keys. Lookups and updates reject
 * or skip identities whose state is not "enabled". Creation casts the injected IcsApi to
 * BSIRestIcsApi, so that is the implementation it requires.
 */
package com.gartebex.bsi.restapi.service.adaptor;

import com.gartebex.bsi.restapi.dto.AccountDTO;
import com.gartebex.bsi.restapi.exception.RestAPIBadParameterException;
import com.gartebex.bsi.restapi.exception.RestAPIResourceNotFoundException;
import com.gartebex.bsi.restapi.ics.net.BSIRestIcsApi;
import com.gartebex.bsi.restapi.utils.LovFileProcessor;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.model.impl.IdImpl;
import com.gartebex.ics.model.impl.IdentityImpl;
import com.gartebex.ics.net.IcsApi;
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
   * This is injected by Spring through the setter and must be set before any operation runs.
   */
  private IcsApi icsApi;
  /**
   * This supplies the country codes, specialty codes and profession tier mappings used to validate
   * and expand DTO input.
   */
  private LovFileProcessor lovFileProcessor;
  private Logger LOG = Logger.getLogger(ICSServiceAdaptor.class);

  @Autowired
  public void setIcsApi(IcsApi icsApi) {
    this.icsApi = icsApi;
  }

  @Autowired
  public void setLovFileProcessor(LovFileProcessor lovFileProcessor) {
    this.lovFileProcessor = lovFileProcessor;
  }


  @Override
  public List<AccountDTO> accountByEmail(String email) throws Exception {
    LOG.info("calling account By Email");
    Session icsSession = null;
    List<AccountDTO> accountList = new ArrayList<>();
    try {
      try {

        // The session is created inside the try, so if creation fails icsSession stays null and
        // the finally block skips termination.
        icsSession = icsApi.createSession();

        // The search uses the lower-cased email; a null email fails here with
        // NullPointerException.
        List<Identity> identities = icsApi.findIdentitiesByPropertyValue(icsSession, "emailAddress", email.toLowerCase());

        for (Identity identity : identities) {
          // Disabled identities are skipped, so an email matching only disabled accounts gives an
          // empty list.
          if (isIdentityEnabled(identity)) {
            AccountDTO account = converttoImplNeutralForm(identity);
            accountList.add(account);
          }
        }
      } catch (Exception e) {
        throw e;
      }
    } finally {
      try {
        if (icsSession != null)
          icsApi.terminateSession(icsSession);

      } catch (Exception e) {
        // A termination failure is logged and rethrown, and it then replaces any exception already
        // leaving the try block.
        LOG.info(e.getMessage());
        throw e;
      }
    }

    return accountList;
  }

  /*
     Works down from the given tier to tier 1: for every profession key of the current tier,
     removes all other profession keys with the same index, so that for each index only the
     key of the highest tier survives.
   */
  private Set<String> reduceProfs(Integer tierSuffix, Set<String> profs) {

    // Recursion stops at tier 0. Starting from 3, tiers are handled in the order 3, 2, 1. Example:
    // for {professionTier1/0, professionTier2/0, professionTier3/0, professionTier1/1}, tier 3
    // removes Tier1/0 and Tier2/0. That leaves {professionTier3/0, professionTier1/1}.
    if (tierSuffix == 0) return profs;


    String keyPrefix = "professionTier" + tierSuffix;
    List<String> removes = new ArrayList<>();
    for (String prof : profs) {
      if (prof.startsWith(keyPrefix)) {
        // The index is the text after "/"; a key without "/" would throw
        // ArrayIndexOutOfBoundsException here.
        String[] tiersParts = prof.split("/");

        // collect the other tier keys sharing this key's index
        Iterator<String> iterator = profs.iterator();
        while (iterator.hasNext()) {
          String item = iterator.next();
          if (item.endsWith("/" + tiersParts[1]) && !item.equals(prof)) {
            removes.add(item);
          }
        }
      }
    }
    // Removals are gathered first and applied after the loop, because removing from profs while
    // iterating it would throw ConcurrentModificationException. The passed set itself is modified
    // and returned.
    profs.removeAll(removes);


    return reduceProfs(tierSuffix - 1, profs);
  }

  /**
   * Identity to standard Account DTO
   *
   * @param id
   * @return
   */
  public AccountDTO converttoImplNeutralForm(Identity id) {
    // Multi-valued properties are read at index 0 only.
    String accountId = id.getId().getValue();
    String email = id.getPropertyValue("emailAddress/0");
    String givenName = id.getPropertyValue("forename");
    String familyName = id.getPropertyValue("familyName");
    String bmaNumber = id.getPropertyValue("bmaMemberNumber");
    String province = id.getPropertyValue("county/0");
    String country = id.getPropertyValue("country/0");
    String organisation = id.getPropertyValue("placeOfWork");
    String postalCode = id.getPropertyValue("postcode/0");
    String title = id.getPropertyValue("titlePrefix");
    String telephone = id.getPropertyValue("phoneDirect/0");
    String city = id.getPropertyValue("town/0");
    String graduationYear = id.getPropertyValue("qualificationDate");
    String line1 = id.getPropertyValue("address1/0");
    String line2 = id.getPropertyValue("address2/0");
    String line3 = id.getPropertyValue("address3/0");
    String line4 = id.getPropertyValue("address4/0");

    // Non-blank address lines are joined with newlines and blank ones are skipped, so lines "A",
    // blank, "C", null give "A\nC".
    StringBuilder uberAddress = new StringBuilder();
    if (line1 != null && StringUtils.isNotBlank(line1)) {
      uberAddress.append(line1);
    }
    if (line2 != null && StringUtils.isNotBlank(line2)) {
      if (uberAddress.length() > 0) uberAddress.append('\n');
      uberAddress.append(line2);
    }
    if (line3 != null && StringUtils.isNotBlank(line3)) {
      if (uberAddress.length() > 0) uberAddress.append('\n');
      uberAddress.append(line3);
    }
    if (line4 != null && StringUtils.isNotBlank(line4)) {
      if (uberAddress.length() > 0) uberAddress.append('\n');
      uberAddress.append(line4);
    }

    List<String> professions = new ArrayList<>();

    Map<String, String> mapProps = id.getProperties();
    Set<String> keyProps = mapProps.keySet();
    Set<String> profProps = new HashSet<>();
    for (String prop : keyProps) {
      if (prop.startsWith("professionTier")) {
        profProps.add(prop);
      }
    }

    // One key per index is kept, the one of the highest tier present, so each profession the DTO
    // was built from maps back to a single value.
    Set<String> professionKeys = reduceProfs(3, profProps);


    // The order follows HashSet iteration, not the index order of the keys.
    for (String professionKey : professionKeys) {
      professions.add(mapProps.get(professionKey));
    }

    List<String> specialties = new ArrayList<>();
    // Only medicalSpecialty/0 to /3 are read; any further specialties on the identity are not
    // returned.
    for (int i = 0; i < 4; i++) {
      String specialtyKey = "medicalSpecialty/" + i;
      String specialty = id.getPropertyValue(specialtyKey);
      if (specialty != null && StringUtils.isNotBlank(specialty))
        specialties.add(specialty);
    }

    AccountDTO accountDTO = new AccountDTO();
    accountDTO.setAccountId(accountId);
    accountDTO.setBmaNumber(bmaNumber);
    accountDTO.setCountry(country);
    accountDTO.setProvince(province);
    accountDTO.setEmail(email);
    accountDTO.setAddress(uberAddress.toString());
    accountDTO.setGivenName(givenName);
    accountDTO.setFamilyName(familyName);
    accountDTO.setTelephone(telephone);
    accountDTO.setTitle(title);
    accountDTO.setPostalCode(postalCode);
    accountDTO.setOrganisation(organisation);
    accountDTO.setCity(city);
    accountDTO.setProfessions(professions);
    accountDTO.setSpecialties(specialties);

    // The stored date is expected to start with the year, so "1998-01-01" gives "1998". A value
    // shorter than four characters would throw StringIndexOutOfBoundsException.
    if (graduationYear != null && StringUtils.isNotBlank(graduationYear))
      accountDTO.setGraduationYear(graduationYear.substring(0, 4));

    return accountDTO;
  }

  /**
   * The ICS uses tier levels 1,2&3 for professions
   * To enter a target profession the higher levels need to be established
   *
   * @param professions
   * @return Map of tier key (professionTierN/index) to profession
   */
  public Map<String, String> establishProfessionTiers(List<String> professions) {
    Map<String, String> professionTierMap = new HashMap<>();
    // The list position becomes the "/idx" suffix of every tier key for that profession, so the
    // second profession gets keys ending in "/1". A duplicate profession gets its own index.
    Integer idx = 0;
    for (String profession : professions) {
      establishTier(profession, idx, professionTierMap);
      idx++;
    }
    return professionTierMap;
  }

  private Map<String, String> establishTier(String profession, Integer idx, Map<String, String> map) {
    String tierKey = profession;

    // first deduce if this profession belongs to tier 3
    // if it does then record it and pull the next tier in to test from the mapping
    String tier2Key = lovFileProcessor.getMapTier3().get(profession);
    if (tier2Key != null) {
      map.put("professionTier3/" + idx, tierKey);
      // set the target to the tier level 2 value
      tierKey = tier2Key;
    }

    // now deduce if the value belongs to tier 2
    // if it does then record it and pull the next tier in to test from the mapping
    String tier1Key = lovFileProcessor.getMapTier2().get(tierKey);
    if (tier1Key != null) {
      map.put("professionTier2/" + idx, tierKey);
      // set the target to the tier level 1 value
      tierKey = tier1Key;
    }

    // record the value as tier 1 if it is a tier 1 group or a tier 1 profession
    if (lovFileProcessor.getTier1Groups().contains(tierKey)) {
      map.put("professionTier1/" + idx, tierKey);
    }

    if (lovFileProcessor.getSetProfessions1().contains(tierKey)) {
      map.put("professionTier1/" + idx, tierKey);


    }

    return map;
  }

  /**
   * Check the professions mentioned if valid.
   *
   * @param professions
   * @return map holding the invalid professions under "error", empty if all are valid
   */
  public Map<String, String> validateProfessions(List<String> professions) {
    Map<String, String> map = new HashMap<>();

    for (String profession : professions) {

      // a profession is valid if it is known at any of the three tiers
      if (!(lovFileProcessor.getSetProfessions1().contains(profession)) &&
              !(lovFileProcessor.getSetProfessions2().contains(profession)) &&
              !(lovFileProcessor.getSetProfessions3().contains(profession))) {
        // Every unknown profession is collected, so the caller can report all of them at once.
        recordErrors(map, profession);
      }
    }

    return map;
  }

  private void recordErrors(Map<String, String> map, String tierKey) {
    String errorValues = map.get("error"); //any entries are fatal
    if (errorValues != null) {
      // Later errors are appended with commas, so unknown "X" then "Y" give "X,Y".
      map.put("error", errorValues + "," + tierKey);
    } else {
      map.put("error", tierKey);
    }
  }

  /**
   * check each speciality code - an erroneous collection will throw an exception
   *
   * @param specialtyCodes
   * @return
   */
  private List<String> filterErroneousSpecialties(List<String> specialtyCodes) {
    // Unknown codes are returned in input order, with duplicates kept.
    List<String> errSpecialtyCodes = new ArrayList<>();
    for (String spCode : specialtyCodes) {
      if (!lovFileProcessor.getSpecialties().contains(spCode)) {
        errSpecialtyCodes.add(spCode);
      }
    }
    return errSpecialtyCodes; // may be empty list i.e. no errors
  }


  /**
   * Convert standard ImplDTO form to Identity minimising the composition and allowing client specific mapping
   *
   * @param accountDTO
   * @return partially completed Identity ready for either creation or update operations
   */
  public Identity convertFromImplNeutral(AccountDTO accountDTO) throws Exception {
    Identity identity = new IdentityImpl();
    identity.setProperty("type", IdentityType.INDIVIDUAL.getValue());

    String email = accountDTO.getEmail();
    // The email is checked before any other field, so a blank email is reported even when other
    // fields are invalid too.
    if (StringUtils.isBlank(email)) {
      throw new RestAPIBadParameterException("Email must be specified");
    }


    // The name falls back to the email when both name parts are blank. Otherwise it is given and
    // family name joined by a space and trimmed, so given "Ann" with a null family name gives
    // "Ann".
    if (StringUtils.isBlank(accountDTO.getGivenName()) && StringUtils.isBlank(accountDTO.getFamilyName())) {
      identity.setProperty("name", email);
    } else {
      identity.setProperty("name",
              (StringUtils.defaultString(accountDTO.getGivenName()) + " "
                      + StringUtils.defaultString(accountDTO.getFamilyName())).trim());
    }

    // The email is stored as given, without lower-casing here.
    identity.setProperty("emailAddress/0", email);
    identity.setProperty("forename", accountDTO.getGivenName());
    identity.setProperty("familyName", accountDTO.getFamilyName());
    identity.setProperty("bmaMemberNumber", accountDTO.getBmaNumber());
    identity.setProperty("county/0", accountDTO.getProvince());

    String countryCode = accountDTO.getCountry();
    if (StringUtils.isBlank(countryCode)) {
      throw new RestAPIBadParameterException("Country code must be specified");
    }
    // The country must be non-blank and present in the loaded country codes; the same value is
    // then stored both as country/0 and as primaryCountry.
    if (!lovFileProcessor.getCountryCodes().contains(countryCode)) {
      throw new RestAPIBadParameterException("country code "+countryCode+" missing");
    }

    identity.setProperty("country/0", accountDTO.getCountry());
    identity.setProperty("primaryCountry", accountDTO.getCountry());

    identity.setProperty("primaryContact/0", "true");
    // SimpleDateFormat is not thread-safe, so a new one is made per call. Both dates use today in
    // the JVM default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    identity.setProperty("registrationLastUpdatedDate", sdf.format(new Date()));
    identity.setProperty("emailMatrixLastUpdatedDate", sdf.format(new Date()));


    /*
      The first three non-blank address lines go to address lines 1-3,
      any further non-blank lines are joined into address line 4, separated by commas
     */
    Integer idxNonBlank = 0;
    // Example: address "A\n\nB\nC\nD\nE" gives address1 A, address2 B, address3 C and address4 "D,
    // E". Blank lines do not advance the index, and address4 is set only when more than three
    // non-blank lines exist.
    if (accountDTO.getAddress() != null) {
      StringReader sReader = new StringReader(accountDTO.getAddress());
      BufferedReader bReader = new BufferedReader(sReader);
      String line;
      StringBuilder restOfAddress = new StringBuilder();
      while ((line = bReader.readLine()) != null) {
        if (StringUtils.isNotBlank(line)) {
          if (idxNonBlank < 3) {
            switch (idxNonBlank) {
              case 0:
                identity.setProperty("address1/0", line);
                break;
              case 1:
                identity.setProperty("address2/0", line);
                break;
              case 2:
                identity.setProperty("address3/0", line);
                break;
            }
          } else {
            if (restOfAddress.length() > 0) restOfAddress.append(", ");
            restOfAddress.append(line);
          }
          idxNonBlank++;
        } // ignore blanks
      }
      if (restOfAddress.length() > 0) {
        identity.setProperty("address4/0", restOfAddress.toString());
      }
    }
    identity.setProperty("postcode/0", accountDTO.getPostalCode());

    identity.setProperty("placeOfWork", accountDTO.getOrganisation());
    identity.setProperty("town/0", accountDTO.getCity());
    identity.setProperty("titlePrefix", accountDTO.getTitle());
    identity.setProperty("phoneDirect/0", accountDTO.getTelephone());

    String graduationYear = accountDTO.getGraduationYear();
    if (graduationYear != null && StringUtils.isNotBlank(graduationYear)) {
      Integer gradYearNum = 0;
      try {
        // The year must parse as an integer between 1900 and 2500 inclusive. It is stored as a
        // date, so "1998" becomes "1998-01-01".
        gradYearNum = Integer.parseInt(graduationYear);
      } catch (Exception e) {
        throw new RestAPIBadParameterException("Invalid Graduation Year " + graduationYear);
      }
      if (gradYearNum < 1900 || gradYearNum > 2500) {
        throw new RestAPIBadParameterException("Invalid Graduation Year " + gradYearNum);
      }
      identity.setProperty("qualificationDate", graduationYear + "-01-01");
    }

    identity.setProperty("phoneDirect/0", accountDTO.getTelephone());


    List<String> specialties = accountDTO.getSpecialties();
    if (specialties != null && specialties.size() > 0) {
      // All specialties are checked before any is set, and the message lists every unknown code,
      // for example "Invalid specialty code(s) X,Y".
      List<String> erroneousSpecialties = filterErroneousSpecialties(specialties);
      if (!erroneousSpecialties.isEmpty()) {
        StringBuilder errCodeList = new StringBuilder(erroneousSpecialties.get(0));
        for (int i = 1; i < erroneousSpecialties.size(); i++) {
          errCodeList.append(",").append(erroneousSpecialties.get(i));
        }
        throw new RestAPIBadParameterException("Invalid specialty code(s) " + errCodeList);
      }
      // Every specialty is written by position, while converttoImplNeutralForm reads back only the
      // first four.
      Integer spIdx = 0;
      for (String specialty : specialties) {
        identity.setProperty("medicalSpecialty/" + spIdx, specialty);
        spIdx++;
      }
    }

    List<String> professions = accountDTO.getProfessions();
    if (professions != null && professions.size() > 0) {
      Map<String, String> professionsError = validateProfessions(professions);
      if (professionsError.containsKey("error")) {
        throw new RestAPIBadParameterException("Invalid profession codes " + professionsError.get("error"));
      }

      // Professions are expanded only after all have passed validation, so a failed request sets
      // no tier keys.
      Map<String, String> professionTiers = establishProfessionTiers(professions);

      // set each tier key with its profession value
      for (String professionTierKey : professionTiers.keySet()) {
        identity.setProperty(professionTierKey, professionTiers.get(professionTierKey));
      }
    }

    return identity;
  }

  /**
   * Filter the set so that only those that are not disabled are returned
   *
   * @param identities
   * @return
   */
  private List<Identity> filterEnabledAccounts(List<Identity> identities) {
    // Enabled identities keep their original order.
    List<Identity> liveAccounts = new ArrayList<>();
    for (Identity identity : identities) {
      if (isIdentityEnabled(identity)) liveAccounts.add(identity);
    }
    return liveAccounts;
  }

  @Override
  public AccountDTO accountCreation(AccountDTO accountDTO) throws Exception {
    // The session is created before the try, so if creation fails nothing is terminated.
    Session icsSession = icsApi.createSession();
    Identity identity;
    try {
      String email = accountDTO.getEmail();
      if (StringUtils.isBlank(email)) {
        throw new RestAPIBadParameterException("Email must be specified");
      }
      List<Identity> identities = icsApi.findIdentitiesByPropertyValue(icsSession, "emailAddress", email.toLowerCase());

      // only disabled accounts can share email addresses so do filtering
      if (identities != null && filterEnabledAccounts(identities).size() > 0) {
        throw new RestAPIBadParameterException("email " + email + " already in use");
      }

      BSIRestIcsApi bsiIcsApi = (BSIRestIcsApi) icsApi;
      // Conversion runs after the duplicate check, so its validation errors come after a search;
      // the finally block still terminates the session.
      identity = bsiIcsApi.createIndividualShellAccount(icsSession, convertFromImplNeutral(accountDTO));
    } finally {
      icsApi.terminateSession(icsSession);
    }
    // The result is converted after the session ends, from the identity already returned by the
    // create call.
    return converttoImplNeutralForm(identity);
  }

  @Override
  public AccountDTO accountByaccountId(String accountId) throws Exception {
    LOG.info("calling account By Id");
    Session icsSession = null;
    AccountDTO account = null;
    try {
      try {

        icsSession = icsApi.createSession();
        Identity identity = icsApi.findIdentity(icsSession, new IdImpl(accountId));
        // A disabled identity is reported as not found, in the same way as a missing one.
        if (identity == null || !isIdentityEnabled(identity)) {
          throw new RestAPIResourceNotFoundException(" Id " + accountId + " cannot be found.");
        }
        account = converttoImplNeutralForm(identity);

      } catch (Exception e) {
        throw e;
      }
    } finally {
      try {
        if (icsSession != null)
          icsApi.terminateSession(icsSession);

      } catch (Exception e) {
        // A termination failure is rethrown and replaces any exception from the lookup.
        throw e;
      }
    }

    return account;
  }

  /**
   * Update the corresponding identity with the details given via the DTO
   *
   * @param account
   * @return
   * @throws Exception
   */
  @Override
  public AccountDTO updateAccountByAccountId(AccountDTO account) throws Exception {
    Session icsSession = icsApi.createSession();
    try {
      String accountId = account.getAccountId();

      Identity identity = icsApi.findIdentity(icsSession, new IdImpl(accountId));
      // Updates are refused for missing or disabled identities before any conversion or validation
      // takes place.
      if (identity == null || !isIdentityEnabled(identity)) {
        throw new RestAPIResourceNotFoundException(" Id " + accountId + " cannot be found.");
      }


      // now go from DTO to Identity for update
      Identity identityUpdateDetails = convertFromImplNeutral(account);
      identityUpdateDetails.setId(new IdImpl(accountId));
      icsApi.updateIndividualIdentity(icsSession, identityUpdateDetails);

      // now have to get the new updated detail again !
      Identity updatedIdentity = icsApi.findIdentity(icsSession, new IdImpl(accountId));
      return converttoImplNeutralForm(updatedIdentity);
    } finally {
      icsApi.terminateSession(icsSession);
    }
  }

  private boolean isIdentityEnabled(Identity identity) {
    // The comparison ignores case, and the literal goes first, so a missing state property counts
    // as disabled instead of throwing.
    return "enabled".equalsIgnoreCase(identity.getPropertyValue("state"));
  }
}
