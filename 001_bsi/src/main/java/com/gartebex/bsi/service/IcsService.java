/*
 * Abstract base for services that talk to ICS through an IcsApi and a ServiceAdaptor, both
 * injected by setter. The setters must be called first, since every method calls getIcsApi().
 * authenticate opens a session from credentials plus the client IP and referrer. getSingleIdentity
 * resolves one identity for a session.
 */
package com.gartebex.bsi.service;

import com.gartebex.bsi.restapi.service.adaptor.ServiceAdaptor;
import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.IcsApi;
import com.gartebex.ics.net.MultipleIdentityException;
import com.gartebex.ics.net.NoAuthenticationDataException;
import com.gartebex.ics.net.Session;

public abstract class IcsService {
    private IcsApi icsApi;
    private ServiceAdaptor serviceAdaptor;

    public IcsApi getIcsApi() {
        return icsApi;
    }

    public ServiceAdaptor getServiceAdaptor() {
        return serviceAdaptor;
    }

    public void setIcsApi(IcsApi icsApi) {
        this.icsApi = icsApi;
    }

    public void setServiceAdaptor(ServiceAdaptor serviceAdaptor) {
        this.serviceAdaptor = serviceAdaptor;
    }

    public Session authenticate(final String username, final String password, final String ipAddress, final String referrer) throws NoAuthenticationDataException, IcsException {
        return getIcsApi().createSession(username, password, ipAddress, referrer);
    }

    public Identity getSingleIdentity(final Session session) throws MultipleIdentityException, IcsException {
        Identity identity = getIcsApi().getIndividual(session);
        // The session's individual is preferred; only when there is none does the primary
        // organisation become the result, which may itself be null.
        if (identity == null) {
            identity = getIcsApi().getPrimaryOrganisation(session);
        }
        return identity;
    }
}
