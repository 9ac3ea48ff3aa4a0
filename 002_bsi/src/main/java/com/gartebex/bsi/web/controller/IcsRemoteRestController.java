/*
 * Exposes four ICS remote endpoints under /ics/remote that all go through one dispatcher, which
 * picks a handler by the end of the request URI and then by HTTP method. Each handler passes the
 * request parameters as a map to the injected IcsRemoteRestService and returns its JSON string
 * unchanged. Any IcsException, including the ones raised here for unsupported methods, is
 * converted to JSON by the service's converter and sent with status 500. Every response is
 * rendered through the "json" view.
 */
package com.gartebex.bsi.web.controller;

import com.gartebex.bsi.service.IcsRemoteRestService;
import com.gartebex.ics.IcsException;
import com.mangofactory.swagger.annotations.ApiIgnore;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * provides a REST wrapper to ICS public java API
 */
@Controller
@RequestMapping("/ics/remote")
@ApiIgnore
public class IcsRemoteRestController extends RestController {

    /**
     * Compared case-sensitively with request.getMethod(), so the names must match exactly as the
     * servlet container reports them.
     */
    private static final String METHOD_TYPE_GET = "GET";
    private static final String METHOD_TYPE_POST = "POST";
    private static final String METHOD_TYPE_DELETE = "DELETE";

    private static final Logger LOG = Logger.getLogger(IcsRemoteRestController.class);

    /**
     * Injected through the setter below. Every handler and the error path use it, so it must be
     * set before any request is served.
     */
    private IcsRemoteRestService icsRemoteRestService;

    @Autowired
    public void setIcsRemoteRestService(IcsRemoteRestService icsRemoteRestService) {
        this.icsRemoteRestService = icsRemoteRestService;
    }

    @RequestMapping("/session")
    public ModelAndView doSessionRequest(HttpServletRequest request, HttpServletResponse response) {
        return doRequest(request, response);
    }

    @RequestMapping("/session/primaryOrganisation")
    public ModelAndView doSessionPrimaryOrganisationRequest(HttpServletRequest request, HttpServletResponse response) {
        return doRequest(request, response);
    }

    @RequestMapping("/resource/authorized")
    public ModelAndView doResourceAuthorizationRequest(HttpServletRequest request, HttpServletResponse response) {
        return doRequest(request, response);
    }

    @RequestMapping("/session/individual")
    public ModelAndView doSessionIndividualRequest(HttpServletRequest request, HttpServletResponse response) {
        return doRequest(request, response);
    }

    /**
     * The URI suffix, not the Spring handler method that was called, decides which process method
     * runs. If no suffix matches, data stays "" and the response gets an empty body with the
     * default status.
     */
    private ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) {
        String requestMethod = request.getMethod();
        String data = "";
        Map<String, String> parameters = getRequestParameters(request);
        String requestUri = request.getRequestURI();

        // Guarded so the parameter loop and string building run only when debug logging is on.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Processing request: " + requestMethod + " - " + requestUri);
            LOG.debug("Parameters:");

            for (String parameterName : parameters.keySet()) {
                LOG.debug(" - " + parameterName + " : " + parameters.get(parameterName));
            }
        }

        try {
            // Each suffix is distinct, so the order of the branches does not change the outcome.
            // For example, /ics/remote/session/individual ends with "/session/individual", not
            // "/session", so it reaches the last branch.
            if (requestUri.endsWith("/session")) {
                data = processSessionRequest(parameters, requestMethod);
            } else if (requestUri.endsWith("/session/primaryOrganisation")) {
                data = processSessionPrimaryOrgRequest(parameters, requestMethod);
            } else if (requestUri.endsWith("/resource/authorized")) {
                data = processResourceAuthorization(parameters, requestMethod);
            } else if (requestUri.endsWith("/session/individual")) {
                data = processSessionIndividualRequest(parameters, requestMethod);
            }
        } catch (IcsException icsException) {
            // Whatever the cause, the body becomes the converter's JSON for the exception and the
            // status becomes 500. This includes the unsupported-method exceptions thrown below.
            data = icsRemoteRestService.getIcsModelJsonConverter().icsExceptionToJson(icsException);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Data: " + data);
        }
        ModelAndView modelAndView = new ModelAndView("json");
        modelAndView.addObject("data", data);
        return modelAndView;
    }

    /**
     * POST creates a session and returns the service's data, and GET returns the session
     * identities. DELETE terminates the session and leaves data as "". Any other method throws,
     * which doRequest reports as 500.
     */
    private String processSessionRequest(Map<String, String> parameters, String requestMethod) throws IcsException {
        String data = "";
        if (requestMethod.equals(METHOD_TYPE_POST)) {
            data = icsRemoteRestService.createSession(parameters);
        } else if (requestMethod.equals(METHOD_TYPE_DELETE)) {
            icsRemoteRestService.terminateSession(parameters);
        } else if (requestMethod.equals(METHOD_TYPE_GET)) {
            data = icsRemoteRestService.getSessionIdentities(parameters);

        } else {
            throw new IcsException("Unsupported session request type - " + requestMethod);
        }

        return data;
    }

    /**
     * Only GET is accepted; any other method raises an IcsException that doRequest turns into a
     * 500 JSON error.
     */
    private String processSessionPrimaryOrgRequest(Map<String, String> parameters, String requestMethod) throws IcsException {
        String data = "";
        if (requestMethod.equals(METHOD_TYPE_GET)) {
            data = icsRemoteRestService.getSessionPrimaryOrganisation(parameters);

        } else {
            throw new IcsException("Unsupported session request type - " + requestMethod);
        }
        return data;
    }

    /**
     * Same single-method rule as the primary organisation handler: GET only, and anything else
     * becomes a 500 JSON error.
     */
    private String processSessionIndividualRequest(Map<String, String> parameters, String requestMethod) throws IcsException {
        String data = "";
        if (requestMethod.equals(METHOD_TYPE_GET)) {
            data = icsRemoteRestService.getSessionIndividual(parameters);

        } else {
            throw new IcsException("Unsupported session request type - " + requestMethod);
        }

        return data;
    }

    /**
     * GET only. The service's answer about access to the resource is returned as its JSON string.
     */
    private String processResourceAuthorization(Map<String, String> parameters, String requestMethod) throws IcsException {
        String data = "";
        if (requestMethod.equals(METHOD_TYPE_GET)) {
            data = icsRemoteRestService.authorizedToResource(parameters);

        } else {
            throw new IcsException("Unsupported session request type - " + requestMethod);
        }

        return data;
    }
}
