package com.gartebex.bsi.service;

import com.gartebex.bsi.BsiException;
import com.gartebex.bsi.bean.AccessCodeSubscriptions;
import com.gartebex.bsi.bean.AuthorizationData;
import com.gartebex.bsi.bean.IcsProduct;
import com.gartebex.bsi.bean.IcsProductList;
import com.gartebex.bsi.bean.SimpleProductSubscription;
import com.gartebex.ics.IcsException;
import com.gartebex.ics.accesscode.model.AccessCodeRedemptionResult;
import com.gartebex.ics.accesscode.service.AccessCodeRedemptionResultStatus;
import com.gartebex.ics.accesscode.service.AccessCodeService;
import com.gartebex.ics.model.Authentication;
import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.model.License;
import com.gartebex.ics.model.ModelFactory;
import com.gartebex.ics.model.SimpleProduct;
import com.gartebex.ics.net.InvalidIdentityException;
import com.gartebex.ics.net.InvalidSessionException;
import com.gartebex.ics.net.MultipleIdentityException;
import com.gartebex.ics.net.Session;
import com.gartebex.ics.util.PropertyConverter;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * BSI service for ICS v3 REST API.
 */
public class IcsV3RestService extends IcsService {
    
    private static final Logger LOG = Logger.getLogger(IcsV3RestService.class);
	
	/**
	 * Injected through setIcsProductList; every lookup by product label or product id goes through
	 * this list, so it must be set before any method that resolves a product is called.
	 */
	private IcsProductList icsProductList;
	private String passwordUpdateUrl = null;
	private EmailService emailService = null;
    private AccessCodeService accessCodeService = null;
	
    /**
     * Set email service.
     * 
     * @param emailService
     */
	public void setEmailService(EmailService emailService) {
	    this.emailService = emailService;
	}

    /**
     * Set the ICS product list.
     * 
     * @param icsProductList
     */
    public void setIcsProductList(IcsProductList icsProductList) {
        this.icsProductList = icsProductList;
    }
    
    /**
     * Set the password update URL.
     * 
     * @param passwordUpdateUrl
     */
    public void setPasswordUpdateUrl(String passwordUpdateUrl) {
        this.passwordUpdateUrl = passwordUpdateUrl;
    }
    
    /**
     * Set the access code service.
     * 
     * @param accessCodeService
     */
    public void setAccessCodeService(AccessCodeService accessCodeService) {
        this.accessCodeService = accessCodeService;
    }
	
	/**
     * Checks whether an identity is subscribed to a given product.
     * 
     * @param icsSession
     * @param productDefinition
     * @param includeParents
     * @return check result
     * @throws IcsException
     */
    public boolean authorisedToProductByDefinition(Session icsSession, String productDefinition, boolean includeParents) throws IcsException {
        Identity identity = getIcsApi().getIndividual(icsSession);
        List<SimpleProduct> products = getIcsApi().getSubscribedProducts(icsSession, identity, includeParents);
        for (SimpleProduct product : products) {
            // Stops at the first product whose definition property matches. StringUtils.equals
            // treats two nulls as equal, so a null productDefinition matches a product with no
            // definition property.
            if (StringUtils.equals(product.getPropertyValue("definition"), productDefinition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if an individual identity is subscribed to a given product (definition tag).
     * Return the latest expiry date of the product subscription applicable to the
     * user and any subscribed parents if includeParents is true.
     * 
     *  @param icsSessionId
     *  @param productDefinition
     *  @param includeParents
     *  @param includeIdentityTypeInfo Also report whether the subscription belongs
     *  to an individual identity
     * 
     *  @return Map containing subscribed, expiryDate[, individual], or null if not subscribed
     * 
     *  @throws IcsException
     *  @throws ParseException 
     */
    public Map<String, String> authoriseAndCheckSubscription(String icsSessionId, String productDefinition, 
            boolean includeParents, boolean includeIdentityTypeInfo) throws InvalidSessionException, IcsException, ParseException {
    	// The bound session is reused for both the authorisation check and the expiry lookup
    	// below.
    	Session icsSession = getIcsApi().bindSession(icsSessionId);
        boolean authorised = authorisedToProductByDefinition(icsSession, productDefinition, includeParents);
        // Not subscribed is reported as null rather than as a map, so callers tell the two cases
        // apart by null.
        if (!authorised) {
            return null;
        }
        String expiryDate = null;
        //If only post authorisation status is needed
    	String identityType = null;
    	// Asking for identity type costs an extra findIdentity call each time a later licence is
    	// found, so it is requested only when the caller wants it.
    	if (!includeIdentityTypeInfo) {
            String[] subExpInfo = getSubscriptionExpiryDate(icsSession, productDefinition, includeParents, false);
            expiryDate = subExpInfo[0];
        } else { //Also need to get identityType, type info
			String[] subExpInfo = getSubscriptionExpiryDate(icsSession, productDefinition, includeParents, true);
			expiryDate = subExpInfo[0];
			identityType = subExpInfo[1];
		}
    	//Prepare return map containing authorisation status, expiryDate and identityType
    	//(if necessary and available)
        Map<String, String> subscriptionData = new HashMap<String, String>();
        // expiryDate is in yyyy-MM-dd'T'HH:mm:ss form, as produced by getSubscriptionExpiryDate.
        subscriptionData.put("subscribed", "subscribed");
        subscriptionData.put("expiryDate", expiryDate);
		// The individual key is present only when identity type info was requested. Any type other
		// than individual, including organisation, gives "false".
		if (includeIdentityTypeInfo) {
			if (identityType.equals(IdentityType.INDIVIDUAL.getValue())) {
				subscriptionData.put("individual", "true");
			} else {
				subscriptionData.put("individual", "false");
			}
		}
        return subscriptionData;
    }
    
    /**
     * Check if an indivdual identity is subscribed to a given product (definition tag).
     * Return AuthorisationData containing date of expiry, identity type and organisation details
     * 
     * @param icsSessionId
     * @param productDefinition
     * 
     * @return AuthorisationData if present
     * @throws ParseException
     * @throws InvalidSessionException
     * @throws IcsException
     */
    public AuthorizationData authorizeFull(String icsSessionId, String productDefinition) throws InvalidSessionException, IcsException, ParseException
    {
    	// A new formatter per call, because SimpleDateFormat instances are not thread-safe.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	//Retrieve session data, identities and licenses of current session
        Session icsSession = getIcsApi().bindSession(icsSessionId);
        List<Identity> identities = getIcsApi().getIdentities(icsSession, false); 
        //Work out whether user has subscription
        IcsProduct product = icsProductList.getProductForProductLabel(productDefinition);
        if (product == null) {
        	return null;
        }
        //Retrieve license date and organisation data from license with the latest expiration date
        String currentIndentityType = null;
        Date currentExpiryDate = null;
        String currentOrganisationName = null;
        boolean authorized = false;
        String organisationId = null;
        for (Identity identity : identities) {
        	String identityType = identity.getPropertyValue("type");
            // Only individual and organisation identities are considered. Other identity types in
            // the session are skipped.
            if (identityType != null && (identityType.equals(IdentityType.INDIVIDUAL.getValue()) 
            			|| identityType.equals(IdentityType.ORGANISATION.getValue()))) 
            {
            	List<License> licenses = getIcsApi().getLicenses(icsSession, identity, false);
            	for (License license : licenses) {
                    if (StringUtils.equals(license.getPropertyValue("productId"), product.getProductId())) {
                		String expiry = license.getPropertyValue("expires");
                        if (StringUtils.isNotBlank(expiry)) {
                        	Date expiryDate = dateFormat.parse(expiry);
                        	// Keeps the licence with the strictly latest expiry. On an equal
                        	// expiry the first one seen wins, so identity and licence order decide
                        	// ties. Licences with a blank expiry never authorise here.
                        	if(currentExpiryDate != null && currentExpiryDate.compareTo(expiryDate) >= 0) {
                        		continue; 
                        	}
                        	authorized = true;
                       		currentExpiryDate = expiryDate;
                       		currentIndentityType = identityType;
                       		//license is for organisation so save organisation name
                       		if (identityType.equals(IdentityType.ORGANISATION.getValue())){
                       			currentOrganisationName = identity.getPropertyValue("name");
                       			organisationId = identity.getId().getValue();
                       		} else {
                       			currentOrganisationName = null;
                       		}
                        }
                	}
            	}
            }
        }
        //Fail if no subscription
        if (!authorized) {
        	return null;
        }
        //Return authorization details
        AuthorizationData authorizationData =new  AuthorizationData();
        authorizationData.setExpiryDate(currentExpiryDate);
        authorizationData.setOrganisationName(currentOrganisationName);
        // Maps the stored type string of the winning identity back to the enum.
        authorizationData.setIdentityType(IdentityType.lookup(currentIndentityType));
        authorizationData.setOrganisationId(organisationId);
        return authorizationData;
    }


    /**
     * Create free subscription for an individual.
     * Providing existing subscription has earlier expiry
     *   
     * @param icsSessionId
     * @param productDefinition
     * @param endDateStr
     * @param startDateStr (optional)
     * 
     * @return false if an existing subscription already lasts as long, otherwise true
     * @throws InvalidSessionException
     * @throws IcsException
     * @throws BsiException
     * @throws ParseException 
     */
    public boolean subscribe(String icsSessionId, String productDefinition, 
    		String startDateStr, String endDateStr
    	) throws InvalidSessionException, IcsException, BsiException, ParseException {

    	Session icsSession = getIcsApi().bindSession(icsSessionId);
        Identity individual = getIcsApi().getIndividual(icsSession);
        // Only an individual identity can receive the free subscription.
        if (individual == null) {
            throw new BsiException("Failed to authenticate user");
        }
        //Check whether product can be found, by looking for specific product
        //in product list that matches product tag
        IcsProduct myProduct = icsProductList.getProductForProductLabel(productDefinition);
        if (myProduct == null) {
            throw new BsiException("Cannot find product");
        }
        //Get start and end dates as date objects
        Date startDate = null;
        Date endDate = null;
        try {
            // Caller dates are day/month/year and parse to local midnight at the start of that
            // day. The formatter is lenient by default, so out-of-range day or month values roll
            // over instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            endDate = sdf.parse(endDateStr);
            if (StringUtils.isNotBlank(startDateStr)) {
            	startDate = sdf.parse(startDateStr);
            }
        } catch (Exception e) {
            throw new BsiException("Cannot parse date parameters");
        }
        //Check whether start/end dates make sense, by comparing timems
        if (startDate != null) {
        	if (startDate.getTime() > endDate.getTime()) {
                throw new BsiException("Expiry date before start date");
        	}
        } else if (endDate.getTime() < System.currentTimeMillis()) {
            throw new BsiException("Expiry date in past");
        }
        
        //Check if current subscription extends beyond new subscription
        if (startDate == null) {
        	List<SimpleProduct> subscribedProducts = getIcsApi().getSubscribedProducts(icsSession, individual, false);
        	for (SimpleProduct subscribedProduct : subscribedProducts) {
        		if (StringUtils.equals(subscribedProduct.getId().getValue(), myProduct.getProductId())) {
        			//Get current expiry date and check whether current subscription extends beyond new subscription
        			//Currently, we only allow longer subscriptions to be added:
        			String[] existingDates = getSubscriptionExpiryDate(icsSession, productDefinition, false, false);
        			//get date from string date
        			Date existingExpiryDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(existingDates[0]);
                    // An existing expiry equal to or later than the new end means nothing is
                    // created and false is returned. Otherwise the longer subscription is added.
                    if (existingExpiryDate.compareTo(endDate) >= 0) {
                        return false;
                    }
        		}
        	}
        }
        //Get product information to create specified subscription
        Integer jfsProductId = Integer.parseInt(myProduct.getJfsProductId());
        String jfsRateCode = myProduct.getJfsRateCode();
        String productId = myProduct.getProductId();
        //Create free subscription covering required period
        if (startDate == null) {
            	getIcsApi().createAndOpenFreeSubscription(
                    icsSession, individual, productId, jfsProductId, jfsRateCode, endDate
                );
        } else {
        	getIcsApi().createAndOpenFreeSubscription(
                    icsSession, individual, productId, jfsProductId, jfsRateCode, startDate, endDate
                );
        }
    	return true;
    }
    
    /**
     * Create an identity from just a password and a user name
     * This will perform the following actions:
     * 1. Search for an identity using a username = email parameter.
     *    If one is found, return null as the user already exists.
     * 2. Search for an identity using a property, value = emailAddress/0, value = email where
     *    the email specified is the email parameter. If one is found, update the username 
     *    and password for that identity. If more than one user is found, throw an exception
     * 3. (This step is taken only if step 2 did not find an existing user) 
     *    Create a new identity using the parameters specified as the basic identity properties
     *    as set as per the documentation.
     * 4. attach the registrant parent identity
     * 5. Return the basic user data map for the created identity
     * 
     * @param email the email address of the user.
     * @param password the chosen password of the user.
     * @param country the 2 letter ISO country code of the user.
     * @param bmjOptin is the user opting in to BMJ marketing emails.
     * @throws MultipleIdentityException in the case where more than one identity exists with the email address as a property
     * @throws InvalidIdentityException
     * @throws IcsException 
     */
    public Map<String,String> createSimpleIdentity(String email, String password, String country, String bmjOptin) 
            throws MultipleIdentityException, InvalidIdentityException, IcsException {
        Identity individual = null;
        // This session is not terminated here. Its id is returned to the caller in the user data.
        Session icsSession = getIcsApi().createSession();
        //Check whether an individual exists that matches email (as username)
        individual = getIcsApi().findIdentityByUsername(icsSession, email);
        // An existing username means registration is declined without an exception. Callers see
        // null.
        if (individual != null) {
            //If individual is found, fail silently 
        	return null;
        }
        //We haven't found an individual, so we try another way.
        //Check whether an individual exists with emailAddress/0 = username
        List<Identity> identities = getIcsApi().findIdentitiesByPropertyValue(icsSession, "emailAddress/0", email);
        // Identities may exist with the address only as a property. Exactly one is reused and
        // given credentials. More than one is ambiguous and fails.
        if(identities.size() > 1){
            throw new MultipleIdentityException("More than one identity for email address " 
                    + email + " already exists.");
        } else if(identities.size() == 1){
            individual = identities.get(0);
        }
        //Set username and password for individual
        List<Authentication> authentications = new ArrayList<Authentication>();
        Authentication authentication = ModelFactory.createAuthentication();
        authentication.setUsername(email);
        authentication.setPassword(password);
        authentications.add(authentication);
        boolean identityCreate = false;
        if(individual == null)
        {
            identityCreate = true;
        	individual = ModelFactory.createIdentity();
        }
        individual.setAuthentications(authentications);
        //Set basic individual properties of identity
        individual.setProperty("type", IdentityType.INDIVIDUAL.getValue());
        individual.setProperty("emailAddress/0", email);
        individual.setProperty("country/0", country);
        individual.setProperty("name", email);
        individual.setProperty("primaryCountry", country);
        individual.setProperty("primaryContact/0", Boolean.toString(Boolean.TRUE));
        individual.setProperty("optInBMJGroup", bmjOptin);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if(identityCreate){
        	individual.setProperty("registrationLastUpdatedDate",sdf.format(new Date()));
            getIcsApi().createIndividualIdentity(icsSession, individual);
        } else {
            individual.setProperty("registrationLastUpdatedDate",sdf.format(new Date()));
        	getIcsApi().updateIndividualIdentity(icsSession, individual);
            // An updated identity is added to the session explicitly, so the getIndividual call
            // below finds it.
            List<Id> identityIds = new ArrayList<Id>();
            identityIds.add(individual.getId());
            getIcsApi().addIdentitiesToSessionById(icsSession, identityIds);
        }
        // Re-read from the session so the identity carries its id before the parent is assigned
        // and the id is returned.
        individual = getIcsApi().getIndividual(icsSession);
        // Every identity registered here, new or reused, is attached to this named registrant
        // parent.
        getIcsApi().assignParentIdentityByName(icsSession, individual, "mobile.auth.api.services.gartebex.com:registrant");

        HashMap<String,String> userData = new HashMap<String,String>();
        //Return basic user information for creates simple identity
        populateBasicUserData(icsSession.getId().getValue(), individual, userData);
        return userData;
    }

    /**
     * Reset password and send password reminder email.
     * 
     * @param username
     * @param subject
     * @throws IcsException
     * @throws BsiException 
     */
    public void resetPassword(String username, String subject) throws IcsException, BsiException {
        // create temp session
        Session icsSession = null;
        // The temporary session is always terminated in the finally block, including when no user
        // is found or the email fails.
        try {
        	//Create a temporary session to perform the reset
        	icsSession = getIcsApi().createSession();
        	//Check whether a user identity can be found with the username specified
            Identity identity = getIcsApi().findIdentityByUsername(icsSession, username);
            if (identity == null) {
                throw new BsiException("no identity found with that email address");
            }
            // Eight alphanumeric characters drawn from SecureRandom. Start and end of 0 mean the
            // whole range, filtered to letters and digits.
            String password = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
            // The password is changed before the email is sent. If sending fails, the new password
            // is already in force.
            getIcsApi().updatePassword(icsSession, identity, password);
            //Now send reset email to the user, informing them of their new password
            try {
                Map<String, String> emailParams = new HashMap<String, String>();
                emailParams.put("firstName", identity.getPropertyValue("forename"));
                emailParams.put("username", username);
                emailParams.put("password", password);
                emailParams.put("passwordUpdateURL", passwordUpdateUrl);
                String content = emailService.buildMessageFromTemplate("password-reminder.vm",
                        emailParams);
                emailService.sendHtmlMail(username, subject, content);
            } catch (Exception e) {
                throw new BsiException("error sending email", e);
            }
        } finally { 
        	//Destroy temporary session if we have created one
            if (icsSession != null) {
                try {
                    // A termination failure is swallowed so it does not replace the outcome or
                    // exception of the reset itself.
                    getIcsApi().terminateSession(icsSession);
                } catch (IcsException e) {
                    //If we cannot terminate session then fail silently
                }
            }
        }
    }
    
    /**
     * Reports whether a licence to the configured product was held on a dd/MM/yyyy date. An
     * unknown product label or an unparseable date raises BsiException.
     */
    public boolean checkProductSubscription(String icsSessionId, String productDefinition, String checkDateStr ) 
    	throws InvalidSessionException, IcsException, BsiException 
    {
    	Session icsSession = getIcsApi().bindSession(icsSessionId);
        //Check whether product can be found, by looking for specific product
        //in product list that matches product tag
        IcsProduct product = icsProductList.getProductForProductLabel(productDefinition);
        if (product == null) {
            throw new BsiException("Cannot find product");
        }
        //Get check date as date object
        Date checkDate = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            checkDate = sdf.parse(checkDateStr);
        } catch (Exception e) {
            throw new BsiException("Cannot parse date parameter");
        }
        //Check whether a licence to the product was held on the check date
        boolean access = getIcsApi().hadLicenceToProductOnDate(icsSession, 
                                      ModelFactory.createId(product.getProductId()), 
                                      checkDate, false);
        return access;
    }
    
    
    /**
     * Redeem the specified access code and return any subscriptions conferred by doing so.
     * 
     * @param accessCode
     * @param checkOnly "false" to spend the code, anything else only checks it
     * @param icsSessionId
     * @return the subscriptions, or the redemption result if redemption failed
     * @throws Exception 
     */
    public Object redeemAccessCode(String accessCode, String checkOnly, String icsSessionId) throws Exception {
        
        // Only the literal "false", in any case, spends the code. Null, blank or any other value
        // only checks it.
        boolean spend = false;
        if (StringUtils.isNotBlank(checkOnly) && checkOnly.equalsIgnoreCase("false")) {
            spend = true;
        }
        
        AccessCodeRedemptionResult redemptionResult = accessCodeService.redeemAccessCode(
                icsSessionId, accessCode, spend);
        
        // Any status other than the two OK statuses returns the raw redemption result, so callers
        // must check the type of the returned object.
        if (!AccessCodeRedemptionResultStatus.OK_NOT_SPENT.equals(redemptionResult.getRedemptionResultStatus()) &&
                !AccessCodeRedemptionResultStatus.OK_SPENT.equals(redemptionResult.getRedemptionResultStatus())) {
            return redemptionResult;
        }
        
        AccessCodeSubscriptions accessCodeSubscriptions = new AccessCodeSubscriptions();
        accessCodeSubscriptions.setAccessCode(accessCode);
        if (redemptionResult.getRedemptionResultStatus().equals(AccessCodeRedemptionResultStatus.OK_SPENT)) {
            accessCodeSubscriptions.setSpent(true);
        } else {
            accessCodeSubscriptions.setSpent(false);
        }
        // The code's expiry date is the fallback for licences without one. The code's organisation
        // supplies the inherited licences in place of the session's parents.
        accessCodeSubscriptions.setProducts(getSubscribedProductsForIndividualAndParents(icsSessionId,
                redemptionResult.getAccessCode().getExpiryDate(),
                redemptionResult.getAccessCode().getOrganisationId()));
        Identity organisation = this.getIdentity(icsSessionId, redemptionResult.getAccessCode().getOrganisationId());
        accessCodeSubscriptions.setOrganisation(organisation.getPropertyValue("name"));
        accessCodeSubscriptions.setOrganisationId(organisation.getId().getValue());
        
        return accessCodeSubscriptions;
        
    }
    
    
    /**
     * Binds a fresh Session object for the id, because findIdentity takes a Session.
     */
    private Identity getIdentity(String icsSessionId, Id identityId) throws IcsException {

        // bind session
        Session icsSession = getIcsApi().bindSession(icsSessionId);
        return getIcsApi().findIdentity(icsSession, identityId);

    }

    /************************HELPER METHODS*****************************/

    /**
     * Populate a standard map with basic user data.
     * 
     * @param icsSessionId ICS session id to include
     * @param individual Identity to take the data from
     * @param userData Map to populate
     * @return Map with values populated
     */
    private HashMap<String,String> populateBasicUserData(String icsSessionId, Identity individual, HashMap<String,String> userData)
    {  
        // The first non-blank authentication username is preferred as the email. The emailAddress
        // property is the fallback.
        String emailAddress = null;
        List<Authentication> auths = individual.getAuthentications();
        for (Authentication auth : auths) {
            if (StringUtils.isNotBlank(auth.getUsername())) {
                emailAddress = auth.getUsername();
                break;
            }
        }
        if (StringUtils.isBlank(emailAddress)) {
            emailAddress = individual.getPropertyValue("emailAddress");
        }
        userData.put("emailAddress", emailAddress);
        
        // An identity without an id yields an empty string, so the id key is always present.
        if (individual.getId() != null){
            userData.put("id", individual.getId().getValue());
        } else {
            userData.put("id", "");
        }
        userData.put("icsSessionId", icsSessionId);
        return userData;
    }

    /**
     * Returns a pair: the latest expiry in yyyy-MM-dd'T'HH:mm:ss form, and the type of the
     * identity holding that licence. The type stays empty unless includeIdentityType is set.
     */
    private String[] getSubscriptionExpiryDate(Session icsSession, String productName, boolean includeParents, boolean includeIdentityType) throws IcsException, ParseException {
        
        Identity identity = getIcsApi().getIndividual(icsSession);
        List<License> licenses = getIcsApi().getLicenses(icsSession, identity, includeParents);
        
        IcsProduct myProduct = icsProductList.getProductForProductLabel(productName);
        
        Date latestExpiry = null;
        String identityType = "";
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        for (License license : licenses) {
            if (StringUtils.equals(license.getPropertyValue("productId"), myProduct.getProductId())) {
                String expiry = license.getPropertyValue("expires");
                if (StringUtils.isNotBlank(expiry)) {
                	Date expiryDate = dateFormat.parse(expiry);
                	// Strictly later expiries only. On a tie the first licence seen is kept.
                	if (latestExpiry != null && latestExpiry.compareTo(expiryDate) >= 0) {
                		continue; 
                	}
                    latestExpiry = expiryDate;
                    if(includeIdentityType){
	                    // The lookup repeats each time a later licence is found, so the type
	                    // always matches the final latest licence.
	                    Identity licIdentity = getIcsApi().findIdentity(icsSession,license.getIdentityId());
	                    identityType=licIdentity.getPropertyValue("type");
                    }
                }
            }
        }
        String[] returnVal=new String[2];
        returnVal[0] = dateFormat.format(latestExpiry);
        returnVal[1] = identityType;
        return returnVal;
    }

    /**
     * Builds one entry per product label, holding the latest expiry across the individual's
     * licences. Inherited licences come either from its own parents, or, when overrideParentId is
     * given, from that identity and its parents.
     */
    private List<SimpleProductSubscription> getSubscribedProductsForIndividualAndParents(String icsSessionId, Date defaultDate, Id overrideParentId) throws Exception {
        
        Map<String, String> subscriptions = new HashMap<String, String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        
        // bind session
        Session icsSession = getIcsApi().bindSession(icsSessionId);
        Identity individualIdentity = getIcsApi().getIndividual(icsSession);
        List<License> licences = null;
        if (overrideParentId == null) {
            licences = getIcsApi().getLicenses(icsSession, individualIdentity, true);
        } else {
            licences = getIcsApi().getLicenses(icsSession, individualIdentity, false);
            Identity overrideParent = getIcsApi().findIdentity(icsSession, overrideParentId);
            licences.addAll(getIcsApi().getLicenses(icsSession, overrideParent, true));
        }
        
        for (License licence : licences) {
            String productId = licence.getPropertyValue("productId");
            String expires = licence.getPropertyValue("expires");
            // A blank expiry falls back to defaultDate. The time is then cut to midnight, e.g.
            // 14:30 on a day becomes 00:00 that day, so licences ending on the same day compare
            // equal.
            Date expiryDate = StringUtils.isBlank(expires) ? defaultDate : PropertyConverter.stringToDateTime(expires);
            
            // truncate extraneous time
            expiryDate = DateUtils.truncate(expiryDate, Calendar.DATE);
            
            // get icsProduct
            IcsProduct product = icsProductList.getProductForProductId(productId);
            // Licences for products not in the configured list are dropped.
            if (product != null) {
                String existingExpiryDateStr = subscriptions.get(product.getProductLabel());
                Date existingExpiryDate = null;
                // Stored values use the same sdf pattern, so they parse back without loss.
                if (StringUtils.isNotBlank(existingExpiryDateStr)) {
                    existingExpiryDate = sdf.parse(subscriptions.get(product.getProductLabel()));
                }
                // Only a strictly later day replaces the stored one. For an equal day the first
                // licence seen is kept.
                if (existingExpiryDate == null || expiryDate.after(existingExpiryDate)) {
                    subscriptions.put(product.getProductLabel(), sdf.format(expiryDate));
                }
            }
        }
        
        // Order follows HashMap iteration, so the order of the returned subscriptions is
        // unspecified.
        List<SimpleProductSubscription> productSubscriptions = new ArrayList<SimpleProductSubscription>(subscriptions.size()); 
        for (String productLabel : subscriptions.keySet()) {
            productSubscriptions.add(new SimpleProductSubscription(productLabel, subscriptions.get(productLabel)));
        }
        
        return productSubscriptions;
        
    }

}
// End of IcsV3RestService
