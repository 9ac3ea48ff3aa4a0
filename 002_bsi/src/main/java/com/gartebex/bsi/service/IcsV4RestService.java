package com.gartebex.bsi.service;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.InvalidSessionException;
import com.gartebex.ics.net.Session;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * BSI service for ICS v4 REST API.
 */
public class IcsV4RestService extends IcsService {
	
	/**
	 * Check if some credentials correspond to identity.
	 * 
	 * @param username
	 * @param password
	 * @param ipAddress
	 * @param referrer
	 * @return session if authentication is successful and identity found.
	 * @throws IcsException
	 */
    public Session authenticateIndividual(String username, String password, String ipAddress, String referrer) throws IcsException {

        // Credentials that open a session but resolve to no individual have that session
        // terminated, and null is returned. Callers therefore never receive a session without an
        // individual from this method.
        Session icsSession = getIcsApi().createSession(username, password, ipAddress, referrer);
        if (getIcsApi().getIndividual(icsSession) == null) {
            getIcsApi().terminateSession(icsSession);
            icsSession = null;
        }

        return icsSession;
    }
   
    /**
     * Extended authentication to allow optional authentication credentials
     * When credentials are supplied, then these are checked as standard
     * When no credentials are supplied, then it is assumed that the ICS session
     * contains username, password and the simple entry cookie needed to authenticate
     *  
     * @param username
     * @param password
     * @param ipAddress
     * @param referrer
     * @return the created session, or null if supplied credentials match no individual
     * @throws IcsException
     */
    public Session extendedAuthentication(String username, String password, String ipAddress, String referrer) 
    	throws IcsException 
    {
        Session icsSession = null;
        // Both username and password must be non-blank to take the checked path. Otherwise the
        // session is created without the individual check and is returned even if it holds no
        // individual.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            icsSession = this.authenticateIndividual(username, password, ipAddress, referrer);
        } else {
            icsSession = getIcsApi().createSession(username, password, ipAddress, referrer);
        }
        return icsSession;
    }


	/**
	 * Check whether an ICS session is valid or not.
	 * 
	 * @param icsSessionId
	 * @return session validity.
	 * @throws IcsException
	 */
    public boolean checkSession(String icsSessionId) throws IcsException {
        return (getIcsApi().isSessionValid(icsSessionId));
    }

    /**
     * Return the list of identities associated with the specified session.
     * 
     * @param icsSessionId
     * @return list of session identities.
     * @throws InvalidSessionException
     * @throws IcsException
     */
    public List<Identity> readSession(String icsSessionId) throws InvalidSessionException, IcsException {
    	Session icsSession = getIcsApi().bindSession(icsSessionId);
        return getIcsApi().getIdentities(icsSession, true);
    }

	/**
	 * Checks whether an individual is subscribed to a given product (resource URI).
	 * 
	 * @param icsSessionId
	 * @param resourceUri
	 * @return whether an individual is subscribed or not.
	 * @throws InvalidSessionException
	 * @throws IcsException
	 */
    public boolean authorizedToResourceByUri(String icsSessionId, String resourceUri) throws InvalidSessionException, IcsException {
    	Session icsSession = getIcsApi().bindSession(icsSessionId);
    	return getIcsApi().authorizedToResourceByUri(icsSession, resourceUri);
    }
   
	/**
	 * Terminate an ICS session.
	 * 
	 * @param icsSessionId
	 * 
	 * @throws InvalidSessionException
	 * @throws IcsException
	 */
    public void terminateSession(String icsSessionId) throws InvalidSessionException, IcsException {
        // The id is bound to a Session object first because terminateSession takes a Session.
        Session icsSession = getIcsApi().bindSession(icsSessionId);
        getIcsApi().terminateSession(icsSession);
    }

}
// End of IcsV4RestService
