/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.InMemoryIcsServer;
import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.model.License;
import com.gartebex.ics.model.SimpleProduct;
import com.gartebex.ics.net.IcsApi;
import com.gartebex.ics.net.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The REST client of ICS. The stand-in talks to the in-memory server of this JVM instead of ICS at host:port.
 */
public class RestIcsApi implements IcsApi {

    public RestIcsApi(String host, int port) {
    }

    public RestIcsApi(String host, int port, int noOfRequestRetries, int requestTimeout, int maxHostConnections,
                      int maxTotalConnections, RestRequestLoggingConfigurator loggingConfigurator) {
        this(host, port);
    }

    public RestIcsApi(String host, int port, int noOfRequestRetries, int requestTimeout, int maxHostConnections,
                      int maxTotalConnections) {
        this(host, port);
    }

    public RestIcsApi(String host, int port, RestRequestLoggingConfigurator loggingConfigurator) {
        this(host, port);
    }

    private static InMemoryIcsServer server() {
        return InMemoryIcsServer.get();
    }

    private static String id(Session session) {
        return session.getId().getValue();
    }

    @Override
    public Session createSession() throws IcsException {
        return createSession(null, null, null, null);
    }

    @Override
    public Session createSession(String username, String password, String ipAddress, String referrer)
            throws IcsException {
        return new RestSession(server().createSession(username, password, ipAddress));
    }

    @Override
    public Session bindSession(String sessionId) throws IcsException {
        server().sessionIdentityIds(sessionId);
        return new RestSession(sessionId);
    }

    @Override
    public boolean isSessionValid(String sessionId) {
        return server().isSessionValid(sessionId);
    }

    @Override
    public void terminateSession(Session session) throws IcsException {
        server().terminateSession(id(session));
    }

    @Override
    public Identity getIndividual(Session session) throws IcsException {
        return server().sessionIdentity(id(session), IdentityType.INDIVIDUAL);
    }

    @Override
    public Identity getPrimaryOrganisation(Session session) throws IcsException {
        return server().sessionIdentity(id(session), IdentityType.ORGANISATION);
    }

    @Override
    public List<Identity> getIdentities(Session session, boolean includeGuest) throws IcsException {
        return server().sessionIdentities(id(session));
    }

    @Override
    public Identity findIdentity(Session session, Id id) throws IcsException {
        server().sessionIdentityIds(id(session));
        return server().findIdentity(id.getValue());
    }

    @Override
    public Identity findIdentityByUsername(Session session, String username) throws IcsException {
        server().sessionIdentityIds(id(session));
        return server().findByUsername(username);
    }

    @Override
    public List<Identity> findIdentitiesByPropertyValue(Session session, String name, String value)
            throws IcsException {
        server().sessionIdentityIds(id(session));
        return server().findByPropertyValue(name, value);
    }

    @Override
    public Identity createIndividualIdentity(Session session, Identity identity) throws IcsException {
        server().sessionIdentityIds(id(session));
        Id newId = server().createIdentity(identity);
        server().signInIndividual(id(session), newId.getValue());
        return server().findIdentity(newId.getValue());
    }

    @Override
    public void updateIndividualIdentity(Session session, Identity identity) throws IcsException {
        server().sessionIdentityIds(id(session));
        server().updateIdentity(identity);
    }

    @Override
    public void updateIndividualIdentity(Session session, Identity identity, boolean updateSession)
            throws IcsException {
        updateIndividualIdentity(session, identity);
    }

    @Override
    public void updatePassword(Session session, Identity identity, String password) throws IcsException {
        server().sessionIdentityIds(id(session));
        server().updatePassword(identity.getId().getValue(), password);
    }

    @Override
    public void authenticateIndividual(Session session, Identity identity) throws IcsException {
        server().signInIndividual(id(session), identity.getId().getValue());
    }

    @Override
    public void addIdentitiesToSessionById(Session session, List<Id> identityIds) throws IcsException {
        for (Id identityId : identityIds) {
            server().addToSession(id(session), identityId.getValue());
        }
    }

    /** The stand-in reads the session's identities from the store at each call, so there is nothing to refresh. */
    @Override
    public void reauthenticateIndividual(Session session) throws IcsException {
        server().sessionIdentityIds(id(session));
    }

    @Override
    public void deleteIndividualIdentity(Session session, Identity identity) throws IcsException {
        server().sessionIdentityIds(id(session));
        server().deleteIdentity(identity.getId().getValue());
    }

    @Override
    public void assignParentIdentityByName(Session session, Identity identity, String name) throws IcsException {
        server().sessionIdentityIds(id(session));
        server().setParentByName(identity.getId().getValue(), name, true);
    }

    @Override
    public void removeParentIdentityByName(Session session, Identity identity, String name) throws IcsException {
        server().sessionIdentityIds(id(session));
        server().setParentByName(identity.getId().getValue(), name, false);
    }

    @Override
    public List<License> getLicenses(Session session, Identity identity, boolean includeParents)
            throws IcsException {
        server().sessionIdentityIds(id(session));
        return identity == null ? new ArrayList<License>()
                : server().getLicenses(identity.getId().getValue(), includeParents);
    }

    @Override
    public List<SimpleProduct> getSubscribedProducts(Session session, Identity identity, boolean includeParents)
            throws IcsException {
        server().sessionIdentityIds(id(session));
        return identity == null ? new ArrayList<SimpleProduct>()
                : server().getSubscribedProducts(identity.getId().getValue(), includeParents);
    }

    @Override
    public boolean authorizedToResourceByUri(Session session, String uri) throws IcsException {
        return server().authorized(id(session), uri, null);
    }

    @Override
    public boolean authorizedToResourceByDefinition(Session session, String definition) throws IcsException {
        return server().authorized(id(session), null, definition);
    }

    @Override
    public boolean hadLicenceToProductOnDate(Session session, Id productId, Date date, boolean includeParents)
            throws IcsException {
        Identity individual = getIndividual(session);
        return individual != null
                && server().hadLicence(individual.getId().getValue(), productId.getValue(), date, includeParents);
    }

    @Override
    public void createAndOpenFreeSubscription(Session session, Identity individual, String productId,
                                              Integer jfsProductId, String rateCode, Date end) throws IcsException {
        createAndOpenFreeSubscription(session, individual, productId, jfsProductId, rateCode, new Date(), end);
    }

    @Override
    public void createAndOpenFreeSubscription(Session session, Identity individual, String productId,
                                              Integer jfsProductId, String rateCode, Date start, Date end)
            throws IcsException {
        server().sessionIdentityIds(id(session));
        server().addLicence(individual.getId().getValue(), productId, start, end);
    }
}
