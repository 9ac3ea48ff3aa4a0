/*
 * Base class for the REST controllers, giving them parameter reading through a
 * RequestParameterEncodingTranslator built with ISO-8859-1, UTF-8 and true. When the translator
 * throws UnsupportedEncodingException, the raw servlet parameter is used instead.
 */
package com.gartebex.bsi.web.controller;

import com.gartebex.i18n.RequestParameterEncodingTranslator;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Base class for all RESTful web service controller classes
 */
public abstract class RestController {
	private static final Logger LOG = Logger.getLogger(RestController.class);

	/**
	 * One translator per controller instance, shared by all requests that instance serves.
	 */
	private RequestParameterEncodingTranslator requestParamTranslator =
			new RequestParameterEncodingTranslator("ISO-8859-1", "UTF-8", true);

	protected String getRequestParameter(HttpServletRequest request, String paramName) {
		String parameterValue = null;

		try {
			parameterValue = requestParamTranslator.getRequestParameter(request, paramName);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Error obtaing parameter " + paramName, e);
			// Fallback path: the error is logged and the untranslated servlet value is returned
			// instead.
			parameterValue = request.getParameter(paramName);
		}

		return parameterValue;
	}

	protected Map<String, String> getRequestParameters(HttpServletRequest request) {
		Map<String, String> requestParameters = new HashMap<String, String>();

		// Each name appears once, so each map entry holds the single value getRequestParameter
		// returns for it.
		Enumeration<String> eRequestParameters = request.getParameterNames();
		while (eRequestParameters.hasMoreElements()) {
			String paramName = eRequestParameters.nextElement();

			requestParameters.put(paramName, getRequestParameter(request, paramName));
		}

		return requestParameters;
	}
}
