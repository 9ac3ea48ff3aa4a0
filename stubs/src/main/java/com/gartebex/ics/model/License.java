/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.model;

import com.gartebex.ics.model.impl.IdImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/** A licence of an identity to a product: properties productId, start and expires (yyyy-MM-dd'T'HH:mm:ss). */
public class License {
    private String identityId;
    private Map<String, String> properties = new LinkedHashMap<String, String>();

    public License() {
    }

    public License(String identityId, String productId, String start, String expires) {
        this.identityId = identityId;
        properties.put("productId", productId);
        properties.put("start", start);
        properties.put("expires", expires);
    }

    public Id getIdentityId() {
        return new IdImpl(identityId);
    }

    public String getPropertyValue(String name) {
        return properties.get(name);
    }
}
