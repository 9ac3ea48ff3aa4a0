/*
 * Serves JSON endpoints under /ics/v4 that authenticate a user into an ICS session, check, read
 * and authorize that session, and terminate it, all by delegating to the injected
 * IcsV4RestService. Each handler runs the same sequence: reject a wrong HTTP verb, read and
 * validate its mandatory parameters, call the service, then turn exceptions or negative results
 * into an HTTP status plus an ErrorData body. Successful results are packed into a name-to-value
 * map by generateReturnData. The service field is the only state shared between handlers, and it
 * is set once through the setter.
 */
package com.gartebex.bsi.web.controller;

import com.gartebex.bsi.bean.DataItem;
import com.gartebex.bsi.bean.ErrorData;
import com.gartebex.bsi.service.IcsV4RestService;
import com.gartebex.bsi.web.utils.RequestUtils;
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
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Rest controller for ICS v4 web services
 */
@Controller
@RequestMapping("/ics/v4")
@ApiIgnore
public class IcsV4RestController extends RestController {
	/**
	 * Injected through setIcsRestService; every handler delegates its ICS work to this one
	 * instance.
	 */
	private IcsV4RestService icsV4RestService;

	private static final Logger LOG = Logger.getLogger(IcsV4RestController.class);

	@Autowired
	public void setIcsRestService(IcsV4RestService icsRestService) {
		this.icsV4RestService = icsRestService;
	}

	/**
	 * Extended authentication using user name, password, IP address and
	 * referrer.
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return Session to ICS or Error
	 */
	@RequestMapping(value = "authenticate", headers = "Accept=application/json", produces = "application/json; charset=utf-8")
	@ResponseBody
	public Object authenticate(HttpServletRequest request, HttpServletResponse response) {
		Session icsSession = null;
		String username = null;
		String password = null;
		String ipAddress = null;
		String referrer = null;

		LOG.info("method: authenticate");

		// The verb check comes first, so a GET here yields 405 before any parameter is read or
		// logged.
		if (!RequestUtils.isMethodValid(request, HttpMethod.POST)) {
			return generateInvalidMethodError(request, response);
		}

		// These four values go through the base class translator, whereas the other handlers read
		// icsSessionId straight from request.getParameter.
		username = getRequestParameter(request, "username");
		password = getRequestParameter(request, "password");
		ipAddress = getRequestParameter(request, "ipAddress");
		referrer = getRequestParameter(request, "referrer");

		LOG.debug("Req. Params : user name = " + username + " IP Address = " + ipAddress + " referrer = " + referrer);

		// check for mandatory request parameters
		if (StringUtils.isBlank(ipAddress)) {
			LOG.error("IP Address missing from request parameters");
			return generateMissingParametersError(response);
		}

		try {
			// An IcsException becomes a 500 carrying the exception message, while a null session
			// with no exception becomes a 404.
			icsSession = icsV4RestService.extendedAuthentication(username, password, ipAddress, referrer);
		} catch (IcsException e) {
			LOG.error("Authentication failed for " + username, e);
			return generateInternalServerError(response, e);
		}

		if (icsSession == null) {
			LOG.error("Individual not found or authenticated for " + username);
			return generateNotFoundError(response, "Individual not found or authenticated");
		}

		LOG.debug("ICS Session Id: " + icsSession.getId());
		// The body is a one-entry map whose key icsSessionId holds the string value of the
		// session's id object.
		return generateReturnData(new DataItem("icsSessionId", icsSession.getId().getValue()));
	}

	/**
	 * Check the ICS Session is valid
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return ICS Session validity
	 */
	@RequestMapping(value = "checkSession", headers = "Accept=application/json", produces = "application/json; charset=utf-8")
	@ResponseBody
	public Object checkSession(HttpServletRequest request, HttpServletResponse response) {
		boolean sessionValid = false;
		String icsSessionId = null;

		LOG.info("method: checkSession");

		if (!RequestUtils.isMethodValid(request, HttpMethod.GET)) {
			return generateInvalidMethodError(request, response);
		}

		icsSessionId = request.getParameter("icsSessionId");

		// check mandatory parameter and generate error if absent
		if (StringUtils.isBlank(icsSessionId)) {
			LOG.error("ICS session id missing from request parameters");
			return generateMissingParametersError(response);
		}

		LOG.debug("Req. Parameter(s) : " + icsSessionId);

		try {
			// A false result is reported as 404 rather than 500; only an IcsException is treated
			// as a server error.
			sessionValid = icsV4RestService.checkSession(icsSessionId);
		} catch (IcsException e) {
			LOG.error("Request for session failed for ICS session id" + icsSessionId, e);
			return generateInternalServerError(response, e);
		}

		if (!sessionValid) {
			LOG.error("ICS session " + icsSessionId + " not found or invalid");
			return generateNotFoundError(response, "ICS session " + icsSessionId + " not found or invalid");
		}

		// On success the caller's own session id is echoed back unchanged.
		return generateReturnData(new DataItem("icsSessionId", icsSessionId));
	}

	/**
	 * Read the session given by the input session id.
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return JSON object containing data of an identity existing within
	 *         session.
	 */
	@RequestMapping(value = "readSession", headers = "Accept=application/json", produces = "application/json; charset=utf-8")
	@ResponseBody
	public Object readSession(HttpServletRequest request, HttpServletResponse response) {
		String icsSessionId;
		List<Identity> sessionIdentities = null;

		LOG.info("method: readSession");

		if (!RequestUtils.isMethodValid(request, HttpMethod.GET)) {
			return generateInvalidMethodError(request, response);
		}

		icsSessionId = request.getParameter("icsSessionId");
		LOG.debug("ICS Session Id : " + icsSessionId);

		// check mandatory parameter and generate error if absent
		if (StringUtils.isBlank(icsSessionId)) {
			LOG.error("ICS session id missing from request parameters");
			return generateMissingParametersError(response);
		}

		LOG.debug("Req. Parameter(s) : " + icsSessionId);

		try {
			// An InvalidSessionException is reported as 404; any other IcsException becomes a 500.
			sessionIdentities = icsV4RestService.readSession(icsSessionId);
		} catch (InvalidSessionException e) {
			LOG.error("ICS session " + icsSessionId + " not found or invalid", e);
			return generateNotFoundError(response, "ICS session " + icsSessionId + " not found or invalid");
		} catch (IcsException e) {
			LOG.error("Error reading session identities of ICS session " + icsSessionId, e);
			return generateInternalServerError(response, e);
		}

		// Each identity becomes a LinkedHashMap so its keys keep insertion order: identityId, type
		// and name first, then the individual-only fields. An identity whose type property is
		// blank is left out of the list entirely, and an empty session gives an empty identities
		// list.
		List<Map<String, String>> identities = new ArrayList<Map<String, String>>();
		for (Identity identity : sessionIdentities) {
			String identityType = identity.getPropertyValue("type");

			if (StringUtils.isNotBlank(identityType)) {
				Map<String, String> identityData = new LinkedHashMap<String, String>();

				identityData.put("identityId", identity.getId().getValue());
				identityData.put("type", identityType);
				identityData.put("name", identity.getPropertyValue("name"));

				// Only identities whose type equals the INDIVIDUAL value get the personal fields;
				// every other type carries just the three common keys. Forename, familyName, email
				// and country are put as returned, so they may be null.
				if (identityType.equals(IdentityType.INDIVIDUAL.getValue())) {
					identityData.put("forename", identity.getPropertyValue("forename"));
					identityData.put("familyName", identity.getPropertyValue("familyName"));
					identityData.put("email", identity.getPropertyValue("emailAddress/0"));
					identityData.put("country", identity.getPropertyValue("country/0"));

					// conditionally required properties
					if (StringUtils.isNotBlank(identity.getPropertyValue("professionTier1/0"))) {
						identityData.put("professionTier1", identity.getPropertyValue("professionTier1/0"));
					} else {
						identityData.put("professionTier1", "");
					}

					if (StringUtils.isNotBlank(identity.getPropertyValue("professionTier2/0"))) {
						identityData.put("professionTier2", identity.getPropertyValue("professionTier2/0"));
					} else {
						identityData.put("professionTier2", "");
					}

					if (StringUtils.isNotBlank(identity.getPropertyValue("professionTier3/0"))) {
						identityData.put("professionTier3", identity.getPropertyValue("professionTier3/0"));
					} else {
						identityData.put("professionTier3", "");
					}

					if (StringUtils.isNotBlank(identity.getPropertyValue("medicalSpecialty/0"))) {
						identityData.put("medicalSpecialty", identity.getPropertyValue("medicalSpecialty/0"));
					} else {
						identityData.put("medicalSpecialty", "");
					}
				}

				identities.add(identityData);
			}
		}

		// The response pairs the requested session id with the list of identity maps.
		return generateReturnData(new DataItem("icsSessionId", icsSessionId), new DataItem("identities", identities));
	}

	/**
	 * Authorize the resource identified by the Resource URI
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return ICS and authorized resource URI
	 */
	@RequestMapping(value = "authorize", headers = "Accept=application/json", produces = "application/json; charset=utf-8")
	@ResponseBody
	public Object authorize(HttpServletRequest request, HttpServletResponse response) {
		String icsSessionId;
		boolean authorized = false;

		LOG.info("method: authorize");

		if (!RequestUtils.isMethodValid(request, HttpMethod.GET)) {
			return generateInvalidMethodError(request, response);
		}

		icsSessionId = request.getParameter("icsSessionId");
		String resourceUri = request.getParameter("resourceUri");

		LOG.debug("Request parameters ICS session " + icsSessionId + " or Resource URI " + resourceUri);

		// Both parameters are mandatory; if either is blank the handler answers 412 without
		// calling the service.
		if (StringUtils.isBlank(icsSessionId) || StringUtils.isBlank(resourceUri)) {
			LOG.error("ICS session " + icsSessionId + " or Resource URI " + resourceUri + " not in request parameters");
			return generateMissingParametersError(response);
		}

		try {
			authorized = icsV4RestService.authorizedToResourceByUri(icsSessionId, resourceUri);
		} catch (InvalidSessionException e) {
			LOG.error("ICS session " + icsSessionId + " not found or invalid", e);
			return generateNotFoundError(response, "ICS session " + icsSessionId + " not found or invalid");
		} catch (IcsException e) {
			LOG.error("Error Authorising ICS session " + icsSessionId, e);
			return generateInternalServerError(response, e);
		}

		// A false result from the service gives 401 with a message naming the refused resource
		// URI.
		if (!authorized) {
			LOG.error("ICS session " + icsSessionId + "Not authorized to " + resourceUri);
			return generateError(response, HttpStatus.UNAUTHORIZED, "Not authorized to " + resourceUri);
		}

		// This map is built only for the debug log below; the response carries the same three
		// values as DataItems.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("icsSessionId", icsSessionId);
		map.put("resourceUri", resourceUri);
		map.put("authorized", "true");

		LOG.debug("Authorised Resource :  " + map);

		// authorized is sent as the string "true", not a boolean.
		return generateReturnData(new DataItem("icsSessionId", icsSessionId), new DataItem("resourceUri", resourceUri),
				new DataItem("authorized", "true"));
	}

	/**
	 * Terminate ICS session
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return Session id
	 */
	@RequestMapping(value = "terminateSession", headers = "Accept=application/json", produces = "application/json; charset=utf-8")
	@ResponseBody
	public Object terminateSession(HttpServletRequest request, HttpServletResponse response) {
		LOG.info("method: terminateSession");

		String icsSessionId;

		if (!RequestUtils.isMethodValid(request, HttpMethod.POST)) {
			return generateInvalidMethodError(request, response);
		}

		icsSessionId = request.getParameter("icsSessionId");

		if (StringUtils.isBlank(icsSessionId)) {
			LOG.error("ICS session " + icsSessionId + " not in request parameters");
			return generateMissingParametersError(response);
		}

		try {
			icsV4RestService.terminateSession(icsSessionId);
		} catch (InvalidSessionException e) {
			// an already invalid ICS session counts as terminated, so no
			// error is raised here
		} catch (IcsException e) {
			LOG.error("ICS session " + icsSessionId + " failed in attempt to terminate session");
			return generateInternalServerError(response, e);
		}

		// On success, including the swallowed invalid-session case, the key icsSessionTerminated
		// holds the session id.
		return generateReturnData(new DataItem("icsSessionTerminated", icsSessionId));
	}

	// HTTP error responses for the various scenarios
	private ErrorData generateError(HttpServletResponse response, HttpStatus httpStatus, String message) {
		// The status is set directly on the servlet response, and the returned ErrorData becomes
		// the JSON body of the annotated handler that returns it.
		response.setStatus(httpStatus.value());
		return new ErrorData(message);
	}

	private ErrorData generateInvalidMethodError(HttpServletRequest request, HttpServletResponse response) {
		// The message names the verb that was used, for example "PUT not allowed".
		return generateError(response, HttpStatus.METHOD_NOT_ALLOWED, request.getMethod() + " not allowed");
	}

	private ErrorData generateMissingParametersError(HttpServletResponse response) {
		// Missing parameters map to 412 Precondition Failed with a fixed message that does not say
		// which parameter was absent.
		return generateError(response, HttpStatus.PRECONDITION_FAILED, "Mandatory request parameters missing");
	}

	private ErrorData generateInternalServerError(HttpServletResponse response, Throwable throwable) {
		// The body message is the throwable's own message, so it may be null.
		return generateError(response, HttpStatus.INTERNAL_SERVER_ERROR, throwable.getMessage());
	}

	private ErrorData generateNotFoundError(HttpServletResponse response, String message) {
		return generateError(response, HttpStatus.NOT_FOUND, message);
	}

	// Formats data that is sent back for each successful response
	private Object generateReturnData(DataItem... dataItems) {
		// A plain HashMap presized to the item count, so key order is not kept; if two items share
		// a name, the later one overwrites the earlier.
		Map<String, Object> data = new HashMap<String, Object>(dataItems.length);

		for (DataItem dataItem : dataItems) {
			data.put(dataItem.getName(), dataItem.getValue());
		}

		return data;
	}
}
