/*
 * Exposes the version-3 ICS operations as HTTP endpoints under /ics/v3: login, subscription lookup
 * and creation, identity creation, password reminders, product subscription checks and access code
 * redemption. Each handler first runs the inherited request-method check and reads its string
 * parameters. Most handlers then reject the call early when required parameters are empty, and any
 * non-null ModelAndView from these checks is returned at once. The work itself goes to the
 * injected IcsV3RestService. Each handler turns the service outcome into a JSON or plain text view
 * on success, or into an error view whose HTTP status depends on the exception type, a null result
 * or an exact exception message. The view and parameter helpers all come from the
 * IcsLegacyRestController superclass.
 */
package com.gartebex.bsi.web.controller;

import com.gartebex.bsi.BsiException;
import com.gartebex.bsi.bean.AuthorizationData;
import com.gartebex.bsi.service.IcsV3RestService;
import com.gartebex.ics.IcsException;
import com.gartebex.ics.accesscode.model.AccessCodeRedemptionResult;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.net.InvalidIdentityException;
import com.gartebex.ics.net.InvalidSessionException;
import com.gartebex.ics.net.MultipleIdentityException;
import com.gartebex.ics.net.Session;
import com.mangofactory.swagger.annotations.ApiIgnore;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/ics/v3")
@ApiIgnore
public class IcsV3RestController extends IcsLegacyRestController {
	
    /** How to access the 3.0 ICS webservice*/
    private IcsV3RestService icsV3RestService = null;    
    
    /**
     * Setter for the ICS v3 service.
     */
    @Autowired
    public void setIcsV3RestService(IcsV3RestService icsV3RestService){
    	// Spring calls this setter after construction; until it runs the service field stays null,
    	// and any handler reaching its service call would throw a NullPointerException.
    	this.icsV3RestService = icsV3RestService;
    }
    
    
    /** log4j */
    private static final Logger LOG = Logger.getLogger(IcsV3RestController.class);	    

	    
   /**
    * Authenticate user
    *
    * @return a JSON view with the ics session id and identity data if successful, otherwise an error view
    */        
    @RequestMapping(value="/authenticate")
    public ModelAndView authenticate(HttpServletRequest request, HttpServletResponse response ){
    	LOG.debug("method: authenticate");
        // A non-null view means the inherited method check rejected the request, so it is returned
        // unchanged before any parameter is read.
        ModelAndView m = checkForGetMethod(request, response);
        if( m!=null ){
            return m;
        }

        // There is no empty-parameter check on this endpoint: blank or absent credentials go
        // straight to the service, and a failed login shows up either as an IcsException or as a
        // null session or identity.
        String username = getRequestParameter(request, "username");
        String password = getRequestParameter(request,  "password");
        String ipAddress = getRequestParameter(request,  "ipAddress");
        String referrer = getRequestParameter(request,  "referrer");
        LOG.debug("Req. Params : user name = " + username + "ip Address = " + ipAddress + " referrer = " + referrer);
       
        Session icsSession = null;
        Identity singleIdentity = null;
        try {
        	// The session from the login is used at once to look up its single identity; both
        	// calls share one try block, so an IcsException from either gives the same 500
        	// response.
        	icsSession = icsV3RestService.authenticate( username, password, ipAddress, referrer );
        	singleIdentity = icsV3RestService.getSingleIdentity(icsSession);
        } catch( IcsException e ){
        	LOG.error("Error authenticating", e);
        	return generateInternalServerErrorModelAndView(response);        	
        }       
        // Both values are required; a missing session or identity without an exception is answered
        // with 401 rather than 500.
        if (icsSession==null || singleIdentity == null) {                  	
        	LOG.error( "No Session returned or identity not returned." );
        	return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "error authenticating");
        } 
	        
        // The identity fields are flattened into a string map and the session id is added under
        // the key icsSessionId, which the client then sends as the icsSessionId parameter of the
        // other endpoints.
        Map<String, String> singleIdentityData = buildSingleIdentityData(singleIdentity);
        singleIdentityData.put("icsSessionId", icsSession.getId().getValue());
        LOG.debug("Single Identity Data for ICS Identity Id: " + singleIdentity.getId()+ " is => " +singleIdentityData );
        return generateJsonModelAndView(singleIdentityData);
    }
    
    /**
     * Get Subscription for current session
     *
     * @return a JSON view with the authorisation data if authorised, otherwise an error view
     */        
     @RequestMapping(value="/authorise")
     public ModelAndView authorise(HttpServletRequest request, HttpServletResponse response ){
    	LOG.info("method: authorise");
        ModelAndView m = checkForGetMethod(request, response);
        if( m!=null ){
            return m;
        }
        String icsSessionId = getRequestParameter(request, "icsSessionId");
        String definition = getRequestParameter(request, "definition");
        LOG.debug("Request Parameters: " + " icsSession Id " + icsSessionId + " Definition : " + definition);
        
        // Both the session id and the definition are required; when either is empty the check
        // yields an error view, which is passed back as the response.
        m = checkForEmptyParams(response, icsSessionId, definition);
        if (m!=null) {
        	LOG.error("ICS Session Id or Definition missing from request");
        	return m;
        } 
        
        // check if ICS user has valid subs. 
        Map<String,String> authData = null;
        try {
        	// The two false flags are fixed arguments to the service, and the returned map is sent
        	// to the client as JSON without further changes.
        	authData = icsV3RestService.authoriseAndCheckSubscription(icsSessionId, definition, false, false );
        }catch (InvalidSessionException e){
        	// An invalid session maps to 401, other ICS failures to 500 with a fixed message, and
        	// a ParseException to 500 carrying the parser's own message.
        	LOG.error("ICS Session Id " + icsSessionId + " is invalid", e);
        	return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "invalid session id");
        } catch( IcsException e ){
        	LOG.error("error looking up subscription", e);
        	return generateInternalServerErrorModelAndView(response, "error looking up subscription");        	
        } catch( ParseException e ){
        	LOG.error("error looking up subscription", e);
        	return generateInternalServerErrorModelAndView(response, e.getMessage());        	
        }
        // A null map with no exception is treated as not authorised and answered with 403, kept
        // separate from the 401 given for an invalid session.
        if( authData==null ){
        	LOG.error("ICS session " + icsSessionId + " not authorised");
        	return generateErrorModelAndView(response, HttpStatus.FORBIDDEN, "not authorised");
        }
        
        return generateJsonModelAndView(authData);       
    }
     
     
     /**
      * Authorise user - gets subscriber information (more complete than 'authorise' version 
      *
      * @return a JSON view with the subscription data if authorised, otherwise an error view
      */    
    @RequestMapping(value="/authoriseFull")
    public ModelAndView authoriseFull(HttpServletRequest request, HttpServletResponse response){
    	LOG.info("method: authoriseFull");
       ModelAndView m = checkForGetMethod(request, response);
       if( m!=null ){
           return m;
       }
       String icsSessionId = getRequestParameter(request, "icsSessionId");
       String definition = getRequestParameter(request,  "definition");
       LOG.debug( "Req. Params : ICS Session Id = " + icsSessionId + "defn. = "  + definition  ); 
       
       // Same required pair as authorise: session id and definition must both be non-empty.
       m = checkForEmptyParams(response, icsSessionId,  definition);
       if (m!=null) {
        	LOG.error("ICS Session Id or Definition missing ");
        	return m;
       } 
       
       // check if the ICS session has valid subs.
       AuthorizationData authData = null;
       try {
    	   // Unlike authorise, the service returns a typed AuthorizationData object, which this
    	   // handler converts into its own map below.
    	   authData = icsV3RestService.authorizeFull( icsSessionId, definition );	   
       } catch (InvalidSessionException e ){
    	   LOG.error("ICS Session Id " + icsSessionId + " is invalid", e);
    	   return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "invalid session id");
       } catch( IcsException e ){
    	   LOG.error("error looking up subscription for ICS session" + icsSessionId, e);
    	   return generateInternalServerErrorModelAndView(response, "error looking up subscription");        	
       } catch( ParseException e ){
    	   LOG.error("error looking up subscription for ICS session" + icsSessionId, e);
    	   return generateInternalServerErrorModelAndView(response, e.getMessage());        	
       }
       // A null result with no exception gives 403, matching the authorise endpoint.
       if( authData == null ){      	   
    	   LOG.debug(icsSessionId + " not authorised");
    	   return generateErrorModelAndView(response, HttpStatus.FORBIDDEN, "not authorised");        	
       }
       
       // The map always carries subscribed and expiryDate. An INDIVIDUAL identity adds
       // individual=true, giving three keys. Any other identity type adds individual=false plus
       // organisationName and organisationId, giving five keys.
       Map<String,String> authDataMap = new HashMap<String,String>();
       authDataMap.put("subscribed", "subscribed");
       authDataMap.put("expiryDate", authData.getExpiryDateAsString());
       if( authData.getIdentityType().equals(IdentityType.INDIVIDUAL) ){
	   	   authDataMap.put("individual", "true");
       } else {
    	   authDataMap.put("individual", "false");
    	   authDataMap.put("organisationName", authData.getOrganisationName());
    	   authDataMap.put("organisationId", authData.getOrganisationId());
       }

       LOG.debug("Subscription data for " + icsSessionId + " =>" + authDataMap);
       return generateJsonModelAndView(authDataMap);        
    }
    
    
    /**
     * Create a subscription to a product for the current session
     *
     * @return a plain text view with the subscription result, otherwise an error view
     */        
     @RequestMapping(value="/subscribe")
     public ModelAndView subscribe(HttpServletRequest request, HttpServletResponse response ){
    	LOG.info("method: subscribe");
        ModelAndView m = checkForGetMethod(request, response);
        if( m!=null ){
            return m;
        }
        String icsSessionId = getRequestParameter(request, "icsSessionId");
        String definition = getRequestParameter(request,  "definition");
        String expiryDateStr = getRequestParameter(request,  "expiry");
        String startDateStr = getRequestParameter(request,  "start");
        LOG.debug( "Request parameters : => ICS session Id => " + icsSessionId + 
        		   " definition => " + definition + " Expiry Date => " + expiryDateStr + 
        		   "Start Date => " + startDateStr );
        // The start date is read but is not in the required set, so only the session id,
        // definition and expiry must be non-empty; the start string is passed to the service as
        // received.
        m = checkForEmptyParams(response, icsSessionId, definition, expiryDateStr);
        if (m!=null) {
        	LOG.error("At least one of the request parameters is missing" );
        	return  m;
        } 
        // Initialised only for definite assignment; every path that reaches the result line has
        // set it from the service, since each catch returns.
        boolean subscriptionSaved = false;
        try {
            // Both dates are passed as raw strings; date problems come back as BsiException
            // messages handled below.
            subscriptionSaved = icsV3RestService.subscribe(icsSessionId, definition,  startDateStr, expiryDateStr);            
        }catch (InvalidSessionException e)
        {
        	LOG.error(icsSessionId + " is an invalid session id",e);
        	return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "invalid session id");
        }
        catch (IcsException e)
        {
        	LOG.error(icsSessionId + " is an invalid session id",e);
        	return generateInternalServerErrorModelAndView(response, "error creating subscription");
        }
        catch (BsiException e)
        {
        	LOG.error(icsSessionId + " failed subscription",e);
        	// The status is chosen by exact, case-sensitive message text: the four validation
        	// messages give 404, the authentication message gives 401, and any other message gives
        	// 500 with that message as the body. A message differing by one character, such as a
        	// trailing period, falls through to 500.
        	if ("Cannot find product".equals(e.getMessage())){
        		return generateErrorModelAndView(response, HttpStatus.NOT_FOUND, e.getMessage());
        	} else if ("Cannot parse date parameters".equals(e.getMessage())){
        		return generateErrorModelAndView(response, HttpStatus.NOT_FOUND, e.getMessage());
        	} else if ("Expiry date before start date".equals(e.getMessage())){
        		return generateErrorModelAndView(response, HttpStatus.NOT_FOUND, e.getMessage());
        	} else if ("Expiry date in past".equals(e.getMessage())){
        		return generateErrorModelAndView(response, HttpStatus.NOT_FOUND, e.getMessage());
        	} else if ("Failed to authenticate user".equals(e.getMessage())){
        		return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, e.getMessage());
        	}
        	return generateInternalServerErrorModelAndView(response, e.getMessage());
        }
        catch( ParseException e ){
       	  	LOG.error(icsSessionId + " is an invalid session id",e);
         	return generateInternalServerErrorModelAndView(response, e.getMessage());        	
        }
        // The service boolean picks the plain text body: true gives "subscribed", false gives
        // "existing subscription with equal or later expiry".
        String strResult= (subscriptionSaved==true)?"subscribed":"existing subscription with equal or later expiry";
        LOG.debug("result of subscription request:=>" + strResult );
        return generatePlainTextModelAndView(strResult);
    }

     
     /**
      * Create identity
      *
      * @return a JSON view with the new identity data if created, otherwise an error view
      */        
      @RequestMapping(value="/createIdentity")
      public ModelAndView createIdentity( HttpServletRequest request, HttpServletResponse response ){
     	LOG.info("method: createIdentity");
         ModelAndView m = checkForGetMethod(request, response);
         if( m!=null ){
             return m;
         }
         // The username parameter is used as the email address; username, password and country are
         // required, while the opt-in flag may be empty or absent.
         String email = getRequestParameter(request, "username");
         String password = getRequestParameter(request,  "password");
         String country = getRequestParameter(request,  "country");
         String bmjOptin = getRequestParameter(request,  "bmjOptIn");
         LOG.debug( "Request parameters : => User Name/Email => " + email + 
        			" Country => " + country + "BMJ Opt in => " + bmjOptin );
         m = checkForEmptyParams(response, email, password, country);
         // Unlike the other handlers, an empty-parameter rejection here is returned without
         // logging.
         if (m!=null) return  m;
         Map<String,String> identityMap = null;
         try {
        	 // The service returns a map for a new identity, null for an existing user, or throws
        	 // one of the exceptions handled below.
        	 identityMap = icsV3RestService.createSimpleIdentity(email, password, country, bmjOptin);
         }catch (InvalidIdentityException e)
         {
         	LOG.error("invalid session id",e);
        	 return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "invalid session id");
         }
         catch (MultipleIdentityException e)
         {
        	LOG.error("Multiple users already exist",e);
             // A MultipleIdentityException is answered with 202 ACCEPTED, the same status used
             // below for a single existing user, so a client must read the message to tell the two
             // cases apart.
             return generateErrorModelAndView(response, HttpStatus.ACCEPTED, "Multiple users already exist");
         }
         catch (IcsException e)
         {
         	LOG.error("error creating identity",e);
         	return generateInternalServerErrorModelAndView(response, "error creating identity");        	
         } 
         // A null map with no exception is reported as an existing user; otherwise the new
         // identity's map is logged as JSON and returned as the JSON body.
         if(identityMap==null){
        	 LOG.debug("User already exists");
             return generateErrorModelAndView(response, HttpStatus.ACCEPTED, "User already exists");
         } else{
        	 LOG.debug(toJson(identityMap));
             return generateJsonModelAndView(identityMap);
         }
      
     }

     
     /**
      * Forgot password service
      *
      * @return a plain text view if the reminder email was sent, otherwise an error view
      */        
      @RequestMapping(value="/forgotPassword")
      public ModelAndView forgotPassword( HttpServletRequest request, HttpServletResponse response ){
     	LOG.info("method: forgotPassword");
         ModelAndView m = checkForGetMethod(request, response);
         if( m !=null ){
             return m;
         }
         String username = getRequestParameter(request, "username");
         LOG.debug("user name " + username );
         m = checkForEmptyParams(response, username);
         if (m!=null) {
         	LOG.error("User name missing from request");
        	return  m;
         } 
         // Lowercasing comes after the empty check, so the check sees the raw value and the
         // service always receives a lowercase username; for example "JSmith" becomes "jsmith".
         username = username.toLowerCase();
         try {
         	icsV3RestService.resetPassword(username, "Your password reminder from BMJ Group");
         }catch (IcsException e) {
          	LOG.error("Error reseting password",e);
         	return generateInternalServerErrorModelAndView(response, "error reseting password");
         }catch (BsiException e){
        	 LOG.error("Couldn't reset pword for user " + username +" : " + e.getMessage(), e);
         	// Two exact messages mark an unknown user or a user without a password and map to 404;
         	// any other BsiException message is returned with 500.
         	if ("no password found for that email address".equals(e.getMessage())) {
        		return generateErrorModelAndView(response, HttpStatus.NOT_FOUND, "no password found for that email address");
         	}
         	else if ("no identity found with that email address".equals(e.getMessage())) {
         		return generateErrorModelAndView(response, HttpStatus.NOT_FOUND, "no identity found with that email address");
         	}else {
             	return generateInternalServerErrorModelAndView(response, e.getMessage());        		
         	}
         }
        // Reaching this line means the service returned without throwing; the plain text "email
        // sent" is the only success signal.
        return generatePlainTextModelAndView("email sent");
     }
     
      
      /**
       * Check Subscription for product
       *
       * @return a plain text view with "true" or "false", otherwise an error view
       */        
       @RequestMapping(value="/checkProductSubscription")
       public ModelAndView checkProductSubscription(HttpServletRequest request, HttpServletResponse response ){
    	  LOG.info("method: checkProductSubscription");
          ModelAndView m = checkForGetMethod(request, response);
          if( m!=null ){
              return m;
          }
          String icsSessionId = getRequestParameter(request, "icsSessionId");
          String productDefinition = getRequestParameter(request,  "definition");
          String checkDateStr = getRequestParameter(request,  "date");
          LOG.debug("Req. Parameters : ICS Session Id " + icsSessionId + " product defn. " + productDefinition + 
        		    " check Date " + checkDateStr);
          
          // All three parameters are required, including the date to check against.
          m = checkForEmptyParams(response, icsSessionId, productDefinition, checkDateStr);
          if (m!=null){
        	  LOG.error("missing request parameter(s)");
        	  return m;
          }
          // Initialised only for definite assignment; each catch below returns, so the result line
          // always sees the service value.
          boolean subscribed = false;
          try {
          	// The date stays a string here; a parse failure arrives as the BsiException message
          	// checked below.
          	subscribed = icsV3RestService.checkProductSubscription(icsSessionId, productDefinition, checkDateStr);
          }catch (InvalidSessionException e)
          {
         	LOG.error("invalid session id",e);
        	  return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED,"invalid session id");
          }
          catch (IcsException e)
          {
        	LOG.error("error checking product subscription",e);
        	return generateInternalServerErrorModelAndView(response, "error checking product subscription");        	
          }
          catch (BsiException e)
          {
        	LOG.error(" Error check pdt sbscrptn for session id : " + icsSessionId + " : " + e.getMessage(), e);
        	// Only "Cannot find product" and the singular "Cannot parse date parameter" map to
        	// 404. The date text differs from the plural message matched in subscribe, so each
        	// string must match exactly what its service method throws; anything else gives 500.
        	if( "Cannot find product".equals(e.getMessage()) || "Cannot parse date parameter".equals(e.getMessage())) {
        		return generateErrorModelAndView(response, HttpStatus.NOT_FOUND, e.getMessage());
        	}
        	return generateInternalServerErrorModelAndView(response, e.getMessage());        	           	
          }
          LOG.debug(" access granted to " + productDefinition + " for ICS session Id" + icsSessionId + "? => "  + subscribed);
          // The boolean is sent as the literal text "true" or "false", not as JSON.
          return generatePlainTextModelAndView( subscribed ? "true" : "false");
      }
       
      
      /**
       * Redeem Access code service
       *
       * @return a JSON view with the redemption result if successful, otherwise an error view
       */        
       @RequestMapping(value="/redeemAccessCode")
       public ModelAndView redeemAccessCode(HttpServletRequest request, HttpServletResponse response ){
     	 LOG.info("method: redeemAccessCode");
         ModelAndView m = checkForGetMethod(request, response);
         if( m!=null ){
             return m;
         }
         
         String icsSessionId = getRequestParameter(request, "icsSessionId");
         String checkOnly = getRequestParameter(request, "checkOnly");
         String accessCode = getRequestParameter(request, "accessCode");
         LOG.debug( "Request parameters :  ICS session Id : " + icsSessionId + " checkOnly : " + checkOnly  
        			+ " access Code " +  accessCode );
         
         // checkOnly is required along with the session id and access code, and it is passed to
         // the service as a string without being parsed here.
         m = checkForEmptyParams(response, icsSessionId, checkOnly, accessCode);
         if (m!=null) {
        	 LOG.error(" missing request parameters ");
        	 return m;
        }
          
        Object result = null;
        try {
        	// Any exception, checked or unchecked, ends in a bare 500 response; this handler does
        	// not tell service failures apart by type.
        	result = icsV3RestService.redeemAccessCode(accessCode, checkOnly, icsSessionId);
        }catch(Exception e) {
        	LOG.error(" Access code redemption error ", e);
        	return generateInternalServerErrorModelAndView(response);        	
        }
        // a redemption result object signals a failed redemption
        if(result instanceof AccessCodeRedemptionResult) 
        {
        	AccessCodeRedemptionResult redemptionResult = (AccessCodeRedemptionResult) result;
        	LOG.error( " Access code redemption code for ICS session" + icsSessionId + 
        			   " : " + redemptionResult.getRedemptionResultStatus() );
        	// Expired, inactive, max-usage and already-redeemed codes give 405 METHOD_NOT_ALLOWED.
        	// An unknown code and a badly formatted code both give 404 "Access code not found", so
        	// the client cannot tell them apart. Session and missing-individual problems give 401,
        	// and a server error gives 500. Any status not listed falls to the default 500 view.
        	switch (redemptionResult.getRedemptionResultStatus())
        	{
        		case ERROR_CODE_EXPIRED :
        			m = generateErrorModelAndView(response, HttpStatus.METHOD_NOT_ALLOWED,
        					"Access code expired");
        			break;
        		case ERROR_CODE_INVALID :
            		m = generateErrorModelAndView(response, HttpStatus.NOT_FOUND,
    					"Access code not found");
        			break;
        		case ERROR_CODE_INACTIVE :
        			m = generateErrorModelAndView(response, HttpStatus.METHOD_NOT_ALLOWED,
					"Access code not available");
        			break;
        		case ERROR_CODE_MAX_USAGE :
        			m = generateErrorModelAndView(response, HttpStatus.METHOD_NOT_ALLOWED,
					"Access code has reached maximum usage");
        			break;
        		case ERROR_CODE_REDEEMED : 
        			m = generateErrorModelAndView(response, HttpStatus.METHOD_NOT_ALLOWED,
					"Access code already used");
        			break;
        		case ERROR_FORMAT_INVALID :
           		 	m = generateErrorModelAndView(response, HttpStatus.NOT_FOUND,
   					"Access code not found");
        		    break;
        		case ERROR_ICS_SESSION_INVALID : 
        			m = generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED,
        					"Invalid session id");
                    break;
        		case ERROR_NO_INDIVIDUAL :
        			m = generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED,
        					"Invalid session - no individual");
                    break;
        		case ERROR_SERVER :
            		m = generateErrorModelAndView(response, HttpStatus.INTERNAL_SERVER_ERROR,
    					"Internal server error");
            		break;
        		default :
        			m = generateInternalServerErrorModelAndView(response);
        			
        	}
        	return m;
        }      
        // Any result that is not an AccessCodeRedemptionResult, including null, reaches this line
        // and is passed to the JSON view as the success response.
        return generateJsonModelAndView(result);
      }
    
}
