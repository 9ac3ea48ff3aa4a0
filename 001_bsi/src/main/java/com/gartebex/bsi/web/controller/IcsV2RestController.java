/*
 * Exposes ICS account, login, authorisation and session lookups as HTTP endpoints under /ics/v2,
 * answering with JSON or plain text. Each handler reads request parameters through inherited
 * helpers, calls the injected icsV2RestService, and turns ICS exceptions into HTTP status codes.
 * createAccountWithProduct and authenticate both return identity data together with a new session
 * id. Callers pass that id as icsSessionId to authorise, authorisedProducts and readSession. The
 * service reference is the only state held across requests; each request builds its own maps and
 * SessionData.
 */
package com.gartebex.bsi.web.controller;

import com.gartebex.bsi.restapi.dto.AccountDTO;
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

@Controller
@RequestMapping("/ics/v2")
@ApiIgnore
public class IcsV2RestController extends IcsLegacyRestController {

	/**
	 * Response body for readSession: the queried session id plus the identity maps that survive
	 * the type filter. identities starts as an empty list, so readSession can add to it directly
	 * and an empty result still serialises as a list.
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
	
	/**
	 * Stays null until Spring calls the setter below, and every handler dereferences it without a
	 * check.
	 */
	private IcsV2RestService icsV2RestService = null;
	private static final Logger LOG = Logger.getLogger(IcsV2RestController.class);

	@Autowired
	public void setIcsV2RestService(IcsV2RestService icsV2RestService) {
		this.icsV2RestService = icsV2RestService;
	}

	/**
	 * Unlike the other handlers, this one does no HTTP method check and no check for empty
	 * parameters. The username parameter becomes the account email, which is the login name for
	 * the authenticate call that follows.
	 */
	@RequestMapping(value = "/createAccountWithProduct")
	public ModelAndView createAccountWithProduct(final HttpServletRequest request,
			final HttpServletResponse response){

		LOG.info("createAccountWithProduct");
		AccountDTO account = new AccountDTO();
		account.setEmail(getRequestParameter(request, "username"));
		account.setPassword(getRequestParameter(request, "password"));
		account.setCountry(getRequestParameter(request, "country"));
		account.setGivenName(getRequestParameter(request, "firstname"));
		account.setFamilyName(getRequestParameter(request, "familyName"));
		account.setProduct(getRequestParameter(request, "productDefinition"));
		// The professions list always holds exactly one entry, the single profession parameter,
		// whatever getRequestParameter returns for it.
		List<String> professions = new ArrayList<String>();
		professions.add(getRequestParameter(request, "profession"));
		account.setProfessions(professions);

		try {
			// Create the user's identity in ICS
			Identity identity = this.icsV2RestService.createAccountWithProduct(account);
			LOG.info("created ICS Identity Id: " + identity.getId());
			// Get session for the given credentials
			Session session = this.icsV2RestService.authenticate(account.getEmail(), account.getPassword(), "", "");
			LOG.info("created ICS session Id: " + session.getId().getValue());
			// Retrieve identity data
			Map<String, String> data = buildSingleIdentityData(identity);
			LOG.info("created data object");
			// Add the session id to the response data
			data.put("icsSessionId", session.getId().getValue());
			LOG.debug("Single Identity Data for ICS Identity Id: " + identity.getId() + " is => " + data);
			return  generateJsonModelAndView(response, data);			
		} catch (Exception e) {
			return generateErrorJsonModelAndView(response, HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
		}		
	}

	@RequestMapping(value = "/authenticate")
	public ModelAndView authenticate(final HttpServletRequest request, final HttpServletResponse response){

		LOG.debug("entering /authenticate");
		// A non-null view from the inherited method check is returned unchanged, so the request is
		// answered before any parameter is read.
		ModelAndView modelAndView = checkForGetMethod(request, response);
		if (modelAndView != null) {
			return modelAndView;
		}
		String username = getRequestParameter(request, "username");
		String password = getRequestParameter(request, "password");
		String ipAddress = getRequestParameter(request, "ipAddress");
		String referrer = getRequestParameter(request, "referrer");
		LOG.debug("/authenticate Req. Params : User name = " + username + " IP Address = " + ipAddress + " Referrer = " + referrer);
		Session session = null;
		Identity identity = null;

		// Authenticate credentials
		try {
			// Both calls share one try block, so an IcsException from either gives the same bare
			// 500 response. That response uses the non-JSON helper, unlike the 401 branch below.
			session = this.icsV2RestService.authenticate(username, password, ipAddress, referrer);
			identity = this.icsV2RestService.getSingleIdentity(session);
		} catch (IcsException e) {
			LOG.error("Error authenticating ", e);
			return generateInternalServerErrorModelAndView(response);
		}

		// If credentials are valid a session and identity are returned, so check for null.
		if (session == null || identity == null) {
			LOG.debug("No Session returned or identity not returned.");
			return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "error authenticating");
		}
		else {
			// Retrieve identity data
			Map<String, String> data = buildSingleIdentityData(identity);
			// Add the session id to the response data
			data.put("icsSessionId", session.getId().getValue());
			LOG.debug("Single Identity Data for ICS Identity Id: " + identity.getId() + " is => " + data);
			return generateJsonModelAndView(response, data);
		}
	}

	@RequestMapping(value = "/authorise")
	public ModelAndView authorise(final HttpServletRequest request, final HttpServletResponse response) {

		LOG.debug("entering /authorise");
		ModelAndView modelAndView = checkForGetMethod(request, response);
		if (modelAndView != null) {
			return modelAndView;
		}
		String icsSessionId = getRequestParameter(request, "icsSessionId");
		String definition = getRequestParameter(request, "definition");
		LOG.debug("/authorise Req. Params : ICS Session Id = " + icsSessionId + " Definition = " + definition);
		// Both the session id and the definition are required; the inherited helper's non-null
		// view is returned as the response.
		modelAndView = checkForEmptyParams(response, icsSessionId, definition);
		if (modelAndView != null) {
			LOG.debug("ICS Session Id or Definition missing ");
			return modelAndView;	
		}

		// Ask ICS whether the session is authorised for the given resource definition.
		boolean authorised = false;
		try {
			// An invalid session maps to 401 with "invalid session id". Any other IcsException
			// maps to 500 with a fixed message.
			authorised = this.icsV2RestService.authorisedByResourceURI(icsSessionId, definition);
		} catch (InvalidSessionException e) {
			LOG.error("Error authorising - InvalidSessionException", e);
			return generateErrorModelAndView(response, HttpStatus.UNAUTHORIZED, "invalid session id");
		} catch (IcsException e) {
			LOG.error("Error authorising - IcsException", e);
			return generateInternalServerErrorModelAndView(response, "error looking up subscription");
		}
		// Success is a plain-text body "authorised"; a false answer from ICS gives 403 rather than
		// 401, because the session itself was valid.
		if (authorised) {
			return generatePlainTextModelAndView(response, "authorised");
		}
		else {
			return generateErrorModelAndView(response, HttpStatus.FORBIDDEN, "not authorised");
		}
	}

	@RequestMapping(value = "/authorisedProducts")
	public ModelAndView authorisedProducts(HttpServletRequest request, HttpServletResponse response) {
		
		LOG.debug("entering /authorisedProducts");
		// Only GET is accepted; any other method gets a JSON 405 whose message names the method,
		// for example "POST not allowed".
		if (!HttpMethod.GET.toString().equals(request.getMethod())) {
			return this.generateErrorJsonModelAndView(response, HttpStatus.METHOD_NOT_ALLOWED, request.getMethod() + " not allowed");
		}
		String icsSessionId = getRequestParameter(request, "icsSessionId");
		String productFiltersStr = getRequestParameter(request, "productFilters");
		String icsIdentityId = getRequestParameter(request, "icsIdentityId");
		LOG.debug("/authorisedProducts Req. Params : ICS session = " + icsSessionId 
				+ " ICS Identity = " + icsIdentityId + " product Filter = " + productFiltersStr);
		// Defaults to an empty array so the service never receives null filters. "a,b" splits into
		// ["a","b"]; split does not trim, so "a, b" yields "a" and " b".
		String[] productFilters = new String[] {};
		if (StringUtils.isNotBlank(productFiltersStr)) {
			// Product filters are passed as a comma-separated list
			productFilters = productFiltersStr.split(",");
		}

		// Only the session id is mandatory; icsIdentityId may be blank and is passed to the
		// service as it was read.
		if(StringUtils.isBlank(icsSessionId)) {
			LOG.error("Mandatory request parameters missing - icsSessionId blank");
			return this.generateErrorJsonModelAndView(response, HttpStatus.PRECONDITION_FAILED, "Mandatory request parameters missing");
		}		

		List<String> subscribedProducts = null;
		try {
			subscribedProducts = this.icsV2RestService.getSubscribedProducts(icsSessionId, icsIdentityId, productFilters);
		} catch (InvalidSessionException e) {
			LOG.error("Error obtaining authorised products - InvalidSessionException", e);
			return this.generateErrorJsonModelAndView(response, HttpStatus.NOT_FOUND, "ICS session " + icsSessionId + " not found or invalid");
		} catch (IcsException e) {
			LOG.error("Error obtaining authorised products - IcsException", e);
			return this.generateErrorJsonModelAndView(response, HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
		}
		// An empty product list is reported as 401 with an error body rather than as an empty JSON
		// object.
		if(subscribedProducts.isEmpty()) {
			// User is not subscribed so return 401
			LOG.error("Identity " + icsIdentityId + " not authorized to any products");
			return this.generateErrorJsonModelAndView(response, HttpStatus.UNAUTHORIZED,
					"Identity " + icsIdentityId + " not authorized to any products");
		}
		else {
			// Each product becomes a key with the value "authorized", so duplicates collapse into
			// one entry and HashMap gives no key order. For example, [p1, p2] gives
			// {"p1":"authorized","p2":"authorized"}.
			Map<String, String> map = new HashMap<String, String>();
			for (String subscribedProduct : subscribedProducts) {
				map.put(subscribedProduct, "authorized");
			}
			LOG.debug("Authorised Products for ICS identity " + icsIdentityId + " =>" + map);
			return this.generateJsonModelAndView(response, map);
		}
	}

	@RequestMapping(value = "/readSession")
	public ModelAndView readSession(HttpServletRequest request, HttpServletResponse response) {
		
		LOG.debug("entering /readSession");
		if (!HttpMethod.GET.toString().equals(request.getMethod())) {
			return this.generateErrorJsonModelAndView(response, HttpStatus.METHOD_NOT_ALLOWED, request.getMethod() + " not allowed");
		}
		String icsSessionId = getRequestParameter(request, "icsSessionId");
		if (StringUtils.isBlank(icsSessionId)) {
			LOG.debug("ICS Session missing from request parameters :");
			return this.generateErrorJsonModelAndView(response, HttpStatus.PRECONDITION_FAILED, "Mandatory request parameters missing");
		}
		List<Identity> sessionIdentities = null;
		try {
			sessionIdentities = this.icsV2RestService.readSession(icsSessionId);
		} catch (InvalidSessionException e) {
			LOG.error("Error reading session - InvalidSessionException", e);
			return this.generateErrorJsonModelAndView(response, HttpStatus.NOT_FOUND, "ICS session " + icsSessionId + " not found or invalid");
		} catch (IcsException e) {
			LOG.error("Error reading session - IcsException", e);
			return this.generateErrorJsonModelAndView(response, HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
		}

		SessionData sessionData = new SessionData();
		sessionData.setIcsSessionId(icsSessionId);
		// Identities with a blank type, or with a type other than organisation or individual, are
		// dropped. Organisations get icsIdentityId, type and name. Individuals also get forename,
		// familyName and the property "emailAddress/0". LinkedHashMap keeps the keys in this
		// insertion order in the JSON.
		for (Identity identity : sessionIdentities) {
			String identityType = identity.getPropertyValue("type");
			if (StringUtils.isNotBlank(identityType)) {
				if (identityType.equals(IdentityType.ORGANISATION.getValue())	|| identityType.equals(IdentityType.INDIVIDUAL.getValue())) {
					Map<String, String> identityData = new LinkedHashMap<String, String>();
					identityData.put("icsIdentityId", identity.getId().getValue());
					identityData.put("type", identityType);
					identityData.put("name", identity.getPropertyValue("name"));
					if (identityType.equals(IdentityType.INDIVIDUAL.getValue())) {
						identityData.put("forename", identity.getPropertyValue("forename"));
						identityData.put("familyName", identity.getPropertyValue("familyName"));
						identityData.put("emailAddress", identity.getPropertyValue("emailAddress/0"));
					}
					sessionData.getIdentities().add(identityData);
				}
			}
		}
		// toJson here serves only the debug message; the response itself is built from the same
		// object below.
		LOG.debug("Session Data for ICS Session Id : " + icsSessionId + toJson(sessionData));
		return this.generateJsonModelAndView(response, sessionData);
	}

	/**
	 * Builds a JSON error body with the single key "error" and sets the HTTP status on the
	 * response before the view is created. For example, a 412 with "Mandatory request parameters
	 * missing" yields {"error":"Mandatory request parameters missing"}.
	 */
	protected ModelAndView generateErrorJsonModelAndView(HttpServletResponse response, HttpStatus httpStatus, String message) {
		Map<String, String> errorData = new HashMap<String, String>(1);
		errorData.put("error", message);
		response.setStatus(httpStatus.value());
		return this.generateJsonModelAndView(response, errorData);
	}	
}
