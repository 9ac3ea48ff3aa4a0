/*
 * Serves the version-2 ICS endpoints under /ics/v2: authenticating a user, checking access to a
 * resource URI, listing authorised products and reading the identities in a session. Each handler
 * reads request parameters through inherited helpers, calls the injected IcsV2RestService and maps
 * its exceptions to HTTP statuses. /authenticate and /authorise use the legacy plain-text errors.
 * /authorisedProducts and /readSession report errors as JSON objects with a single "error" key.
 * Successful results are turned into JSON by Gson and rendered through the "json" view, except in
 * /authorise, which answers with the text "authorised".
 */
package com.gartebex.bsi.web.controller;

import com.gartebex.bsi.service.IcsV2RestService;
import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.net.InvalidSessionException;
import com.gartebex.ics.net.Session;
import com.mangofactory.swagger.annotations.ApiIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * provides a REST wrapper to ICS public java API.
 */
@Controller
@RequestMapping("/ics/v2")
@ApiIgnore
public class IcsV2RestController extends IcsLegacyRestController {

	/**
	 * Set by the autowired setter; every handler assumes it is non-null.
	 */
	private IcsV2RestService icsV2RestService = null;

	private static final Logger LOG = Logger.getLogger(IcsV2RestController.class);
    
    @Autowired
    public void setIcsV2RestService(IcsV2RestService icsV2RestService) {
        this.icsV2RestService = icsV2RestService;
    }


    /**
     * A non-GET request gets 404 from checkForGetMethod. Parameters are not checked for blanks
     * here, so the service decides what an absent username or password means. Any IcsException
     * becomes a generic 500 with no detail in the body.
     */
    @RequestMapping("/authenticate")
    public ModelAndView authenticate(HttpServletRequest request, HttpServletResponse response) {
    	LOG.debug("entering /authenticate");
        ModelAndView modelAndView = checkForGetMethod(request, response);
        if (modelAndView != null) {
            return modelAndView;
        }

        String username = getRequestParameter(request, "username");
        String password = getRequestParameter(request, "password");
        String ipAddress = getRequestParameter(request, "ipAddress");
        String referrer = getRequestParameter(request, "referrer");
       
    	// The password is deliberately not part of this log line.
    	LOG.debug("/authenticate Req. Params : User name = " + username
    			                            + " IP Address = " + ipAddress
    			                            + " Referrer = " + referrer);

        Session session = null;
        Identity identity = null;
        try {
        	session = icsV2RestService.authenticate(username, password, ipAddress, referrer);
        	identity = icsV2RestService.getSingleIdentity(session);
        } catch(IcsException e) {
        	LOG.error("Error authenticating ", e);
        	return generateInternalServerErrorModelAndView(response);
        }

        // A null session or a null identity from the service counts as failed authentication and
        // is answered with 401.
        if (session == null || identity == null) {
        	LOG.debug("No Session returned or identity not returned.");
        	return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "error authenticating");
        }

        // The session id is added with put, not putValueIntoMap, so unlike the identity fields it
        // is not dropped when blank.
        Map<String, String> data = buildSingleIdentityData(identity);
        data.put("icsSessionId", session.getId().getValue());
        
        LOG.debug("Single Identity Data for ICS Identity Id: " + identity.getId() + " is => " + data);
        
        return generateJsonModelAndView(data);
    }

    /**
     * Requires GET and non-blank icsSessionId and definition, or answers 404. After the lookup, an
     * invalid session gives 401 and other ICS errors 500. A false result gives 403 "not
     * authorised" and a true result gives 200 with plain text.
     */
    @RequestMapping("/authorise")
    public ModelAndView authorise(HttpServletRequest request, HttpServletResponse response) {
    	LOG.debug("entering /authorise");

        ModelAndView modelAndView = checkForGetMethod(request, response);
        if (modelAndView != null) {
            return modelAndView;
        }

        String icsSessionId = getRequestParameter(request, "icsSessionId");
        String definition = getRequestParameter(request, "definition");

        LOG.debug("/authorise Req. Params : ICS Session Id = " + icsSessionId
        		                         + " Definition = " + definition);
        
        modelAndView = checkForEmptyParams(response, icsSessionId, definition);
        if (modelAndView != null) {
        	LOG.debug("ICS Session Id or Definition missing ");
            return modelAndView;
        }

        boolean authorised = false;
        try {
        	authorised = icsV2RestService.authorisedByResourceURI(icsSessionId, definition);
        } catch(InvalidSessionException e) {
        	LOG.error("Error authorising - InvalidSessionException", e);
        	return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "invalid session id");
        } catch(IcsException e) {
        	LOG.error("Error authorising - IcsException", e);
        	return generateInternalServerErrorModelAndView(response, "error looking up subscription");
        }

        if (authorised) {
            return generatePlainTextModelAndView("authorised");
        }
        
        return generateErrorModelAndView(response, HttpStatus.FORBIDDEN, "not authorised");
    }



    /**
     * Unlike the legacy checks, a non-GET method is answered with 405 and a JSON error body.
     */
    @RequestMapping("/authorisedProducts")
    public ModelAndView authorisedProducts(HttpServletRequest request, HttpServletResponse response) {
    	LOG.debug("entering /authorisedProducts");

        //Check for request method GET
        if (!HttpMethod.GET.toString().equals(request.getMethod())) {
        	return generateErrorJsonModelAndView(response, HttpStatus.METHOD_NOT_ALLOWED, request.getMethod() + " not allowed");
        }

        String icsSessionId = getRequestParameter(request, "icsSessionId");
        String productFiltersStr = getRequestParameter(request, "productFilters");
        String icsIdentityId = getRequestParameter(request, "icsIdentityId");

        LOG.debug("/authorisedProducts Req. Params : ICS session = " + icsSessionId
        		                                   + " ICS Identity = " + icsIdentityId
        		                                   + " product Filter = " + productFiltersStr);

        // Filters are optional. A blank value gives an empty array; otherwise the string is split
        // on commas without trimming, so "a, b" becomes ["a", " b"] and "a,,b" gives an empty
        // middle entry.
        String[] productFilters = new String[0];
        if (StringUtils.isNotBlank(productFiltersStr)) {
            productFilters = productFiltersStr.split(",");
        }

        // Only the session id is mandatory. icsIdentityId may be null and is passed to the service
        // as it is.
        if (StringUtils.isBlank(icsSessionId)) {
        	LOG.error("Mandatory request parameters missing - icsSessionId blank");
            return generateErrorJsonModelAndView(response, HttpStatus.PRECONDITION_FAILED, "Mandatory request parameters missing");
        }

        // determine the subscribed product for the given parameters
        // check the response for invalid session
        List<String> subscribedProducts = null;
        try {
        	subscribedProducts = icsV2RestService.getSubscribedProducts(icsSessionId, icsIdentityId, productFilters);
        } catch(InvalidSessionException e) {
        	LOG.error("Error obtaining authorised products - InvalidSessionException", e);
        	// An invalid session is answered with 404 here, whereas /authorise answers the same
        	// exception with 401.
        	return generateErrorJsonModelAndView(response, HttpStatus.NOT_FOUND, "ICS session " + icsSessionId + " not found or invalid");
        } catch(IcsException e) {
        	LOG.error("Error obtaining authorised products - IcsException", e);
        	return generateErrorJsonModelAndView(response, HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }


        // Return "unauthorised" status
        //Check for the size of the list containing subscribed products.
        if (subscribedProducts.isEmpty()) {
			// An empty product list is answered with 401 and a JSON error, so a 200 response
			// always has at least one key.
			LOG.error("Identity " + icsIdentityId + " not authorized to any products");
        	return generateErrorJsonModelAndView(response, HttpStatus.UNAUTHORIZED, "Identity " + icsIdentityId + " not authorized to any products");
        }

        // Each product becomes a key mapped to "authorized". HashMap gives no key order, and
        // repeated product names collapse, so [p1, p1, p2] yields two keys.
        Map<String, String> map = new HashMap<String, String>();
        for (String subscribedProduct : subscribedProducts) {
            map.put(subscribedProduct, "authorized");
        }

        LOG.debug("Authorised Products for ICS identity " + icsIdentityId + " =>" + map);
        
        return generateJsonModelAndView(map);
    }

    /**
     * Returns the session id together with each organisation or individual identity in the
     * session. Identities of any other type, or with a blank type, are skipped, so the list can be
     * empty while the status is still 200.
     */
    @RequestMapping("/readSession")
    public ModelAndView readSession(HttpServletRequest request, HttpServletResponse response) {
    	LOG.debug("entering /readSession");

        //Check for request method GET
        if (!HttpMethod.GET.toString().equals(request.getMethod())) {
        	return generateErrorJsonModelAndView(response, HttpStatus.METHOD_NOT_ALLOWED, request.getMethod() + " not allowed");
        }

        String icsSessionId = getRequestParameter(request, "icsSessionId");

        if (StringUtils.isBlank(icsSessionId)) {
        	LOG.debug("ICS Session missing from request parameters :");
            return generateErrorJsonModelAndView(response, HttpStatus.PRECONDITION_FAILED, "Mandatory request parameters missing");
        }

        List<Identity> sessionIdentities = null;
        try {
        	// Unlike the legacy handlers, the exception message is passed through to the JSON
        	// error body.
        	sessionIdentities = icsV2RestService.readSession(icsSessionId);
        } catch(InvalidSessionException e) {
        	LOG.error("Error reading session - InvalidSessionException", e);
        	return generateErrorJsonModelAndView(response, HttpStatus.NOT_FOUND, "ICS session " + icsSessionId + " not found or invalid");
        } catch(IcsException e) {
        	LOG.error("Error reading session - IcsException", e);
        	return generateErrorJsonModelAndView(response, HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }

        //Parsing the identities
        SessionData sessionData = new SessionData();
        sessionData.setIcsSessionId(icsSessionId);

        for (Identity identity : sessionIdentities) {
            String identityType = identity.getPropertyValue("type");

            // if it's one of the type we're looking for - add it to the list
            if (StringUtils.isNotBlank(identityType) &&
                    (identityType.equals(IdentityType.ORGANISATION.getValue()) || identityType.equals(IdentityType.INDIVIDUAL.getValue()))) {

                // LinkedHashMap keeps insertion order, so each identity lists icsIdentityId, type
                // and name first, followed for individuals by forename, familyName and
                // emailAddress. Values are stored even when null, and Gson's default settings
                // leave null map values out of the output.
                Map<String, String> identityData = new LinkedHashMap<String, String>();
                
                identityData.put("icsIdentityId", identity.getId().getValue());
                identityData.put("type", identityType);
                identityData.put("name", identity.getPropertyValue("name"));

                // if it's an individual, add the additional name fields                    
                if (identityType.equals(IdentityType.INDIVIDUAL.getValue())) {
                    identityData.put("forename", identity.getPropertyValue("forename"));
                    identityData.put("familyName", identity.getPropertyValue("familyName"));
                    // Individuals take only the "emailAddress/0" property here, whereas
                    // buildSingleIdentityData prefers an authentication username.
                    identityData.put("emailAddress", identity.getPropertyValue("emailAddress/0"));
                }
                
                sessionData.getIdentities().add(identityData);

            }
        }
        
        LOG.debug("Session Data for ICS Session Id : " + icsSessionId + toJson(sessionData));
        
        return generateJsonModelAndView(sessionData);
    }





    /**
     * Builds {"error": message} and sets the status on the response before delegating to
     * generateJsonModelAndView. For example, a blank session id gives status 412 with
     * {"error":"Mandatory request parameters missing"}.
     */
    protected ModelAndView generateErrorJsonModelAndView(HttpServletResponse response, HttpStatus httpStatus, String message) {
        Map<String, String> errorData = new HashMap<String, String>(1);
        errorData.put("error", message);

        response.setStatus(httpStatus.value());

        return generateJsonModelAndView(errorData);
    }


    /**
     * Gson writes this as {"icsSessionId": ..., "identities": [...]}. The identities list is
     * created when the object is built and filled through the getter, so it is never null and a
     * session with no matching identities gives an empty array.
     */
    protected class SessionData {
        private String icsSessionId;
        private List<Map<String, String>> identities = new ArrayList<Map<String, String>>();

        public void setIcsSessionId(String icsSessionId) {
            this.icsSessionId = icsSessionId;
        }

        public List<Map<String, String>> getIdentities() {
            return identities;
        }
    }


}
