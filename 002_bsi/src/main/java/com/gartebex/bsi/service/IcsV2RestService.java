package com.gartebex.bsi.service;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.ModelFactory;
import com.gartebex.ics.model.SimpleProduct;
import com.gartebex.ics.net.InvalidSessionException;
import com.gartebex.ics.net.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Works with raw session id strings and returns Java values rather than JSON.
 */
public class IcsV2RestService extends IcsService {

    /**
     * Get whether an identity associated with the supplied session is
     * authorised for the resource with the specified uri.
     */
    public boolean authorisedByResourceURI(String icsSessionId, String resourceURI) throws InvalidSessionException, IcsException {
        final Session session = getIcsApi().bindSession(icsSessionId);
        final boolean authorised = getIcsApi().authorizedToResourceByUri(session, resourceURI);
        return authorised;
    }

    /**
     * Get subscribed products for an identity associated with the supplied session.
     * <p/>
     * If the icsIdentityId is blank then the session identities are read
     * otherwise the identity with the supplied id is read.
     * <p/>
     * If the productFilters is empty then all the subscribed products are
     * returned otherwise only the subscribed products matching the filters
     * are returned.
     */
    public List<String> getSubscribedProducts(String icsSessionId, final String icsIdentityId, final String[] productFilters) throws InvalidSessionException, IcsException {
        final List<String> subscribedProducts = new ArrayList<String>();

        // Not final, because it is replaced by the API's list when no identity id is given.
        List<Identity> identities = new ArrayList<Identity>();
        final Session icsSession = getIcsApi().bindSession(icsSessionId);

        if (StringUtils.isNotBlank(icsIdentityId)) {
            final Identity identity = getIcsApi().findIdentity(icsSession, ModelFactory.createId(icsIdentityId));
            // An unknown identity id yields an empty result rather than an error.
            if (identity != null) {
                identities.add(identity);
            }
        } else {
            identities = getIcsApi().getIdentities(icsSession, true);
        }

        for (Identity identity : identities) {
            for (SimpleProduct simpleProduct : getIcsApi().getSubscribedProducts(icsSession, identity, false)) {
                final String productDefinition = simpleProduct.getPropertyValue("definition");
                if (StringUtils.isNotBlank(productDefinition)) {
                    // productFilters must not be null. Filters are prefix matches: "abc" matches
                    // "abcdef". The break adds each product once even when several filters match.
                    // The same definition can still appear twice if two identities subscribe to
                    // it.
                    if (productFilters.length > 0) {
                        for (String productFilter : productFilters) {
                            if (productDefinition.startsWith(productFilter)) {
                                subscribedProducts.add(productDefinition);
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

    public List<Identity> readSession(String icsSessionId) throws InvalidSessionException, IcsException {
        final Session icsSession = getIcsApi().bindSession(icsSessionId);
        // true includes the guest identity, as includeGuest does in IcsRemoteRestService.
        return getIcsApi().getIdentities(icsSession, true);
    }

}
