/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.model;

import com.gartebex.ics.model.impl.IdImpl;

import java.util.Map;

/** An ICS product: its id and the properties definition and resourceUri. */
public class SimpleProduct {
    private String id;
    private Map<String, String> properties;

    public Id getId() {
        return new IdImpl(id);
    }

    public String getPropertyValue(String name) {
        return properties.get(name);
    }
}
