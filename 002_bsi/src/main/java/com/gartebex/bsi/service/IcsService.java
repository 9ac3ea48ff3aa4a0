package com.gartebex.bsi.service;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.IcsApi;
import com.gartebex.ics.net.MultipleIdentityException;
import com.gartebex.ics.net.NoAuthenticationDataException;
import com.gartebex.ics.net.Session;

/**
 * Holds the IcsApi used by all subclasses. setIcsApi must be called first, otherwise every method
 * throws NullPointerException.
 */
public abstract class IcsService {

    private IcsApi icsApi;

    public IcsApi getIcsApi() {
        return icsApi;
    }

    public void setIcsApi(IcsApi icsApi) {
        this.icsApi = icsApi;
    }

    /**
     * @throws com.gartebex.ics.net.NoAuthenticationDataException if either the
     *      username or password specified are invalid
     * @throws com.gartebex.ics.IcsException if any other error
     * occurs
     */
    public Session authenticate(final String username, final String password, final String ipAddress, final String referrer) throws NoAuthenticationDataException, IcsException {
        // Returns the Session object itself, whereas IcsRemoteRestService.createSession returns
        // JSON.
        return getIcsApi().createSession(username, password, ipAddress, referrer);
    }

    /**
     * Gets a single identity for the session supplied: the individual
     * identity if available, otherwise the primary organisation.
     * <p/>
     * @return the {@link Identity} for the specified session, or null if no
     *      unique Identity can be returned.
     * @throws com.gartebex.ics.net.InvalidSessionException if the session supplied
     *      is invalid
     * @throws com.gartebex.ics.IcsException if any other error
     * occurs
     */
    public Identity getSingleIdentity(final Session session) throws MultipleIdentityException, IcsException {
        // First try to find a unique individual identity...
        Identity identity = getIcsApi().getIndividual(session);

        // If no individual identity then try unique organisation identity...
        if (identity == null) {
            // The organisation is tried only when no individual is found. A
            // MultipleIdentityException from getIndividual propagates without the fallback.
            identity = getIcsApi().getPrimaryOrganisation(session);
        }

        return identity;
    }


}
