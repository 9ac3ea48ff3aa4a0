/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.License;
import com.gartebex.ics.model.SimpleProduct;

import java.util.Date;
import java.util.List;

/** The ICS client API: sessions, identities, licences and authorisation. */
public interface IcsApi {
    Session createSession() throws IcsException;

    Session createSession(String username, String password, String ipAddress, String referrer)
            throws NoAuthenticationDataException, IcsException;

    Session bindSession(String sessionId) throws InvalidSessionException, IcsException;

    boolean isSessionValid(String sessionId) throws IcsException;

    void terminateSession(Session session) throws IcsException;

    Identity getIndividual(Session session) throws MultipleIdentityException, IcsException;

    Identity getPrimaryOrganisation(Session session) throws IcsException;

    List<Identity> getIdentities(Session session, boolean includeGuest) throws IcsException;

    Identity findIdentity(Session session, Id id) throws IcsException;

    Identity findIdentityByUsername(Session session, String username) throws IcsException;

    List<Identity> findIdentitiesByPropertyValue(Session session, String name, String value) throws IcsException;

    Identity createIndividualIdentity(Session session, Identity identity) throws InvalidIdentityException, IcsException;

    void updateIndividualIdentity(Session session, Identity identity) throws IcsException;

    void updateIndividualIdentity(Session session, Identity identity, boolean updateSession) throws IcsException;

    void updatePassword(Session session, Identity identity, String password) throws IcsException;

    void authenticateIndividual(Session session, Identity identity) throws IcsException;

    void addIdentitiesToSessionById(Session session, List<Id> identityIds) throws IcsException;

    void reauthenticateIndividual(Session session) throws IcsException;

    void deleteIndividualIdentity(Session session, Identity identity) throws IcsException;

    void assignParentIdentityByName(Session session, Identity identity, String name)
            throws MultipleIdentityException, IcsException;

    void removeParentIdentityByName(Session session, Identity identity, String name)
            throws MultipleIdentityException, IcsException;

    List<License> getLicenses(Session session, Identity identity, boolean includeParents) throws IcsException;

    List<SimpleProduct> getSubscribedProducts(Session session, Identity identity, boolean includeParents)
            throws IcsException;

    boolean authorizedToResourceByUri(Session session, String uri) throws IcsException;

    boolean authorizedToResourceByDefinition(Session session, String definition) throws IcsException;

    boolean hadLicenceToProductOnDate(Session session, Id productId, Date date, boolean includeParents)
            throws IcsException;

    void createAndOpenFreeSubscription(Session session, Identity individual, String productId, Integer jfsProductId,
                                       String rateCode, Date end) throws IcsException;

    void createAndOpenFreeSubscription(Session session, Identity individual, String productId, Integer jfsProductId,
                                       String rateCode, Date start, Date end) throws IcsException;
}
