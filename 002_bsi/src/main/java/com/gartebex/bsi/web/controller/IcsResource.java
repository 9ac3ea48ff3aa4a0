/*
 * JAX-RS resource under /icsresource with two GET endpoints. Both check the query parameters,
 * authenticate through IcsV2-style IcsV3RestService calls and map every ICS failure to 400 Bad
 * Request. The JSON endpoint only authenticates. The XML endpoint also fetches the single identity
 * for the new session and rejects a missing one. Both return a newly built TestIdentity with fixed
 * values, which JAX-RS serialises according to the @Produces media type.
 */
package com.gartebex.bsi.web.controller;

import com.gartebex.bsi.bean.TestIdentity;
import com.gartebex.bsi.service.IcsV3RestService;
import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.NoAuthenticationDataException;
import com.gartebex.ics.net.Session;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/icsresource")
public class IcsResource {
	private static final Logger LOG = Logger.getLogger(IcsResource.class);
	
	/**
	 * Injected on the field by Spring. The setter is there for manual wiring and logs when it is
	 * used.
	 */
	@Autowired
	private IcsV3RestService icsV3RestService;

	public void setIcsV3RestService(IcsV3RestService icsV3RestService) {
		this.icsV3RestService = icsV3RestService;
		LOG.debug("Setting up the icsV3RestService");
	}
	
	@GET
    @Produces("application/json")
    @Path("/authenticateone") 
	public TestIdentity workJson(@QueryParam("username") String username,
			@QueryParam("password") String password,
			@QueryParam("ipAddress") String ipAddress,
			@QueryParam("referer") String referer) {	
		
		LOG.debug("username = "+ username);
		LOG.debug("ipAddress = "+ ipAddress);
		LOG.debug("referrer = "+ referer);
		
		// Referer is optional. A missing username, password or ipAddress is rejected before any
		// service call; only null is tested, so empty strings pass.
		if(username == null || password == null || ipAddress == null) {
			LOG.error("incorrect user input");
			throw new BadRequestException();
		}
		
		Session icsSession = null;
		Identity identity = null;
		try {
			icsSession = icsV3RestService.authenticate(username, password, ipAddress, referer);
		} catch(NoAuthenticationDataException e) {
			LOG.debug("NoAuthenticationDataException = " + e);
			throw new BadRequestException(e);
		} catch (IcsException e) {
			LOG.debug("IcsException = " + e);
			throw new BadRequestException(e);
		}
		TestIdentity ti = new TestIdentity("Hello", "Robin");
		
        return ti;
    }

	@GET
    @Produces("text/xml")
    @Path("/authenticateonexml") 
    public TestIdentity workXml(@QueryParam("username") String username,
			@QueryParam("password") String password,
			@QueryParam("ipAddress") String ipAddress,
			@QueryParam("referer") String referer)
	{
		
		LOG.debug("username = "+ username);
		LOG.debug("ipAddress = "+ ipAddress);
		LOG.debug("referrer = "+ referer);
		// Same null-only check as the JSON endpoint; referer may still be null.
		if(username == null || password == null || ipAddress == null) {
			LOG.error("incorrect user input");
			throw new BadRequestException();
		}
		
		Session icsSession = null;
		Identity identity = null;
		try {
			icsSession = icsV3RestService.authenticate(username, password, ipAddress, referer);
			identity = icsV3RestService.getSingleIdentity(icsSession);
			LOG.debug("identity = "+ identity);
			// A null identity is turned into 400 inside the try. BadRequestException is a JAX-RS
			// runtime exception, so it is not caught by the handlers below and propagates
			// unchanged.
			if (identity == null) {
				throw new BadRequestException();
			}
			LOG.debug("identity = "+ identity.getId());
		} catch(NoAuthenticationDataException e) {
			LOG.debug("NoAuthenticationDataException = " + e);
			throw new BadRequestException(e);
		} catch (IcsException e) {
			LOG.debug("IcsException = " + e);
			throw new BadRequestException(e);
		}
		TestIdentity ti = new TestIdentity("Hello", "Robin");
		
        return ti;
	}
}
