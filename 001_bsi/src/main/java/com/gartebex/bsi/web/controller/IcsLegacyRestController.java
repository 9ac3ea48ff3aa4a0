/*
 * Abstract base for legacy REST controllers, offering shared helpers. It flattens an identity into
 * a small string map and wraps data in "json" or "plain-text" views under the "data" key. The
 * check methods return null when a request passes and an error view otherwise, so a caller returns
 * any non-null result at once.
 */
package com.gartebex.bsi.web.controller;

import com.gartebex.ics.model.Authentication;
import com.gartebex.ics.model.Identity;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.ModelAndView;

public abstract class IcsLegacyRestController extends RestController {
    private static final Logger LOG = Logger.getLogger(IcsLegacyRestController.class);

    /**
     * The email comes from the first authentication with a non-blank username, falling back to the
     * emailAddress/0 property; blank values are left out, so any key may be missing.
     */
    protected Map<String, String> buildSingleIdentityData(Identity identity) {
        Map<String, String> data = new HashMap<String, String>();

        String emailAddress = null;
        List<Authentication> auths = identity.getAuthentications();
        for (Authentication auth : auths) {
            if (StringUtils.isNotBlank(auth.getUsername())) {
                emailAddress = auth.getUsername();
                break;
            }
        }

        if (StringUtils.isBlank(emailAddress)) {
            emailAddress = identity.getPropertyValue("emailAddress/0");
        }

        this.putValueIntoMap(data, "id", identity.getId().getValue());
        this.putValueIntoMap(data, "emailAddress", emailAddress);
        this.putValueIntoMap(data, "forename", identity.getPropertyValue("forename"));
        this.putValueIntoMap(data, "familyName", identity.getPropertyValue("familyName"));

        return data;
    }

    /**
     * Skipping null or blank values leaves the key out of the map instead of storing an empty
     * entry.
     */
    protected void putValueIntoMap(Map<String, String> map, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            map.put(key, value);
        }
    }
    
    /**
     * The status is set on the response directly; the message travels as plain text.
     */
    protected ModelAndView generateErrorModelAndView(HttpServletResponse response, HttpStatus httpStatus, String message) {
        ModelAndView modelAndView = new ModelAndView("plain-text");
        modelAndView.addObject("data", message);
        response.setStatus(httpStatus.value());
        return modelAndView;
    }

    /**
     * The response status is not touched here, so it keeps its current value.
     */
    protected ModelAndView generateJsonModelAndView(HttpServletResponse response, Object data) {
        LOG.info("generateJsonModelAndView");

        ModelAndView modelAndView = new ModelAndView("json");
        modelAndView.addObject("data", toJson(data));
        LOG.info("added data");

        return modelAndView;
    }

    protected ModelAndView generatePlainTextModelAndView(HttpServletResponse response, String text) {
        ModelAndView modelAndView = new ModelAndView("plain-text");
        modelAndView.addObject("data", text);
        return modelAndView;
    }

    protected ModelAndView generateInternalServerErrorModelAndView(HttpServletResponse response, String message) {
        return generateErrorModelAndView(response, HttpStatus.INTERNAL_SERVER_ERROR, message);
    }

    protected ModelAndView generateInternalServerErrorModelAndView(HttpServletResponse response) {
        return generateErrorModelAndView(response, HttpStatus.INTERNAL_SERVER_ERROR, "Internal server error");
    }

    /**
     * Builds a default Gson each call, which leaves out null fields from the JSON.
     */
    protected String toJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * A non-GET request gets a 404 error view; a GET gives null so the caller carries on.
     */
    protected ModelAndView checkForGetMethod(HttpServletRequest request, HttpServletResponse response) {
        if (!HttpMethod.GET.toString().equals(request.getMethod())) {
            return this.generateErrorModelAndView(response, HttpStatus.NOT_FOUND, "Not a GET request");
        } else {
            return null;
        }
    }

    /**
     * Any blank or null parameter gives a 404 "missing parameters" view; with no parameters at all
     * the check passes and returns null.
     */
    protected ModelAndView checkForEmptyParams(HttpServletResponse response, String... params) {
        boolean paramsOkay = true;
        for (String param: params) {
            if (StringUtils.isBlank(param)) {
                paramsOkay = false;
                break;
            }
        }

        if (paramsOkay) {
            return null;
        } else {
            return this.generateErrorModelAndView(response, HttpStatus.NOT_FOUND, "missing parameters");
        }
    }

}
