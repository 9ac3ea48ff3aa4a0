/*
 * JSON controller under /demo/authenticate that offers two ways to log a user in: POST with a JSON
 * body, and GET with the credentials in the path. Both call bsiService.authenticate, pass the
 * returned Session to getSingleIdentity, and then give both to bsiUtils.buildSingleIdentityData to
 * build the response. Any exception thrown here is turned by handleException into a 400 response
 * with an ErrorMessage body.
 */
package com.gartebex.bsi.rest;

import com.gartebex.bsi.Constants;
import com.gartebex.bsi.service.BSIService;
import com.gartebex.bsi.web.utils.BSIUtils;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.Session;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Api(value="authenticate", description="demo authentication for user")
@RequestMapping(value = "/demo/authenticate", produces = "application/json")
public class Demo {

    @Autowired
    private BSIService bsiService;

    @Autowired
    private BSIUtils bsiUtils;

    /**
     * Catches every Exception type from this controller's handlers and answers with status 400
     * whatever the cause. The message may be null when the exception carries none.
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ErrorMessage handleException(Exception ex, HttpServletResponse response) {
        ErrorMessage errorMessage = new ErrorMessage();
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        errorMessage.setMessage(ex.getMessage());
        return errorMessage;
    }

    @ApiOperation(value = "authenticate a user", notes = "authenticates against ICS")
    @RequestMapping(value = "/user", method = RequestMethod.POST, produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid input - check required values are valid"),
            @ApiResponse(code = 404, message = "Invalid url - check path is valid")})
    @ResponseBody
    public IdentityResult user(@ApiParam(required = true, value = "authentication data") @RequestBody Form form, HttpServletResponse response) throws Exception {
        // The body's ipAddress and referrer are passed as they are, whereas the GET variant first
        // replaces missing values with empty strings.
        Session session = bsiService.authenticate(form.getUsername(), form.getPassword(), form.getIpAddress(), form.getReferrer());
        // Must follow authenticate, because the identity lookup and the result builder both need
        // the session it returns.
        Identity identity = bsiService.getSingleIdentity(session);
        IdentityResult identityResult = bsiUtils.buildSingleIdentityData(identity, session);
        return identityResult;
    }

    @ApiOperation(value = "authenticate a user", notes = "authenticates against ICS")
    @RequestMapping(value = "/user/{username}/{password}", method = RequestMethod.GET, produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid input - check required values are valid"),
            @ApiResponse(code = 404, message = "Invalid url - check path is valid")})
    @ResponseBody
    public IdentityResult user(@PathVariable String username,  @PathVariable String password,
                          @RequestParam(value = Constants.PARAM_IP_ADDRESS, required = false) String ipAddress,
                          @RequestParam(value = Constants.PARAM_REFERRER, required = false) String referrer,
                          HttpServletResponse response) throws Exception {
        // A missing optional parameter arrives as null; it is replaced with an empty string so
        // authenticate always receives non-null values for these two.
        if (referrer == null){
            referrer = "";
        }

        if (ipAddress == null){
            ipAddress = "";
        }

        Session session = bsiService.authenticate(username, password, ipAddress, referrer);
        Identity identity = bsiService.getSingleIdentity(session);
        IdentityResult identityResult = bsiUtils.buildSingleIdentityData(identity, session);
        return identityResult;
    }
}
