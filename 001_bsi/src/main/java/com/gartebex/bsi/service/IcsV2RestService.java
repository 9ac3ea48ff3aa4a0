/*
 * Subclass of IcsService that serves REST calls against ICS sessions. It checks access by resource
 * URI, lists subscribed product definitions and reads a session's identities. It also creates or
 * updates an individual account and registers it for a product. Most methods first bind an
 * existing session ID. Account creation instead opens a fresh session, and later steps read the
 * individual back from that session.
 */
package com.gartebex.bsi.service;

import com.gartebex.bsi.restapi.dto.AccountDTO;
import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Authentication;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.model.ModelFactory;
import com.gartebex.ics.model.SimpleProduct;
import com.gartebex.ics.net.InvalidSessionException;
import com.gartebex.ics.net.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IcsV2RestService extends IcsService {
    private static final Logger LOG = Logger.getLogger(IcsV2RestService.class);

    public IcsV2RestService() {
    }

    /**
     * Binds the given session ID, then asks ICS whether that session may reach the resource URI.
     */
    public boolean authorisedByResourceURI(final String icsSessionId, final String resourceURI) throws InvalidSessionException, IcsException {
        Session session = getIcsApi().bindSession(icsSessionId);
        boolean authorised = getIcsApi().authorizedToResourceByUri(session, resourceURI);
        return authorised;
    }

    /**
     * Identities come either from the given ID alone or from all of the session's identities. For
     * each of their subscribed products with a non-blank "definition", the definition is kept when
     * no filters are given or when it starts with any filter. For example, filters {"abc"} keep
     * "abc/1" and drop "xyz". A null filter array throws, and the same definition can appear more
     * than once if several products or identities carry it.
     */
    public List<String> getSubscribedProducts(final String icsSessionId, final String icsIdentityId, String[] productFilters) throws InvalidSessionException, IcsException {
        List<String> subscribedProducts = new ArrayList<String>();
        List<Identity> identities = new ArrayList<Identity>();
        Session icsSession = this.getIcsApi().bindSession(icsSessionId);

        //if specific identity id is passed, get products for that identity only
        if (StringUtils.isNotBlank(icsIdentityId)) {
            Identity identity = this.getIcsApi().findIdentity(icsSession, ModelFactory.createId(icsIdentityId));
            // An ID that matches nothing gives an empty list rather than an exception.
            if (identity != null) {
                identities.add(identity);
            }
        } else {
            identities = this.getIcsApi().getIdentities(icsSession, true);
        }

        for (Identity identity : identities) {
            for (SimpleProduct simpleProduct : this.getIcsApi().getSubscribedProducts(icsSession, identity, false)) {
                String productDefinition = simpleProduct.getPropertyValue("definition");
                if (StringUtils.isNotBlank(productDefinition)) {
                    if (productFilters.length > 0) {
                        for (String productFilter : productFilters) {
                            if (productDefinition.startsWith(productFilter)) {
                                subscribedProducts.add(productDefinition);
                                // Stops after the first matching filter, so one product adds its
                                // definition only once.
                                break;
                            }
                        }
                    } else {
                        subscribedProducts.add(productDefinition);
                    }
                }
            }
        }

        return subscribedProducts;
    }

    public List<Identity> readSession(final String icsSessionId) throws InvalidSessionException, IcsException {
        Session icsSession = this.getIcsApi().bindSession(icsSessionId);
        return this.getIcsApi().getIdentities(icsSession, true);
    }

    /**
     * Opens a session without credentials and looks up identities by email. The first one of type
     * INDIVIDUAL is updated and authenticated in that session; otherwise a new individual is
     * created there. On success the session stays open. On an IcsException the session is
     * terminated and the exception rethrown; other exceptions propagate without termination.
     */
    public Identity createAccountWithProduct(AccountDTO account) throws IcsException {

        Identity individual = null;
        Session icsSession = this.getIcsApi().createSession();
        try {
            List<Identity> identities = this.getIcsApi().findIdentitiesByPropertyValue(icsSession, "emailAddress/0", account.getEmail());
            if (identities != null) {
                for (Identity id : identities) {
                    if (id.getPropertyValue("type").equals(IdentityType.INDIVIDUAL.toString())) {
                        individual = id;
                        break;
                    }
                }
            }

            if (individual != null) {
                populateIdentityProperties(individual, account);
                this.getIcsApi().updateIndividualIdentity(icsSession, individual, true);
                this.getIcsApi().authenticateIndividual(icsSession, individual);
            } else {
                individual = ModelFactory.createIdentity();
                populateIdentityProperties(individual, account);
                this.getIcsApi().createIndividualIdentity(icsSession, individual);
            }

            // Must follow the create or authenticate step, because registration reads the
            // individual back from the session.
            registerIdentityForProduct(icsSession, account);
            return this.getIcsApi().getIndividual(icsSession);

        } catch (IcsException e) {
            LOG.error("error thrown creating individual identity ", e);
            this.getIcsApi().terminateSession(icsSession);
            throw e;
        }
    }

    /**
     * Assigns the parent identity named by the account's product, then reauthenticates the
     * individual in the same session; failures are logged and rethrown.
     */
    private void registerIdentityForProduct(Session session, AccountDTO account) throws IcsException {
        try {
            Identity id = this.getIcsApi().getIndividual(session);
            this.getIcsApi().assignParentIdentityByName(session, id, account.getProduct());
            this.getIcsApi().reauthenticateIndividual(session);

        } catch (IcsException e) {
            String msg = "Error adding parent identities ";
            LOG.error(msg, e);
            throw e;
        }
    }


    /**
     * Replaces all authentications with one built from the trimmed email and password, so both
     * must be non-null. The given identity is changed in place and returned.
     */
    private Identity populateIdentityProperties(Identity individual, AccountDTO account) {

        List<Authentication> authentications = new ArrayList<Authentication>();
        Authentication authentication = ModelFactory.createAuthentication();
        authentication.setUsername(account.getEmail().trim());
        authentication.setPassword(account.getPassword().trim());
        authentications.add(authentication);

        individual.setAuthentications(authentications);
        individual.setProperty("type", IdentityType.INDIVIDUAL.getValue());
        individual.setProperty("emailAddress/0", account.getEmail().trim());
        individual.setProperty("country/0", account.getCountry());
        individual.setProperty("primaryCountry", account.getCountry());
        individual.setProperty("lastInstLogin", "0");

        individual.setProperty("forename", account.getGivenName());
        individual.setProperty("familyName", account.getFamilyName());

        // Null names become empty before joining, and trim removes the stray space: given "Ann"
        // with a null family name gives "Ann".
        individual.setProperty("name", (StringUtils.defaultString(account.getGivenName()) + " " + StringUtils.defaultString(account.getFamilyName())).trim());

        // Both dates get today's date in the JVM default time zone, as yyyy-MM-dd.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        individual.setProperty("emailMatrixLastUpdatedDate", dateFormat.format(new Date()));
        individual.setProperty("registrationLastUpdatedDate", dateFormat.format(new Date()));

        //then set the profession
        setProfession(individual, account);

        return individual;
    }

    /**
     * Writes only the first key of the map from establishProfessionTiers and marks it primary; an
     * empty map makes next() throw NoSuchElementException.
     */
    private void setProfession(Identity individual, AccountDTO account) {
        Map<String, String> icsProfessions = getServiceAdaptor().establishProfessionTiers(account.getProfessions());

        Iterator<String> keys = icsProfessions.keySet().iterator();
        String key = keys.next();
        individual.getProperties().put(key, icsProfessions.get(key));
        individual.getProperties().put("primaryProfession/0", Boolean.TRUE.toString());
    }
}
