/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.model.impl;

import com.gartebex.ics.model.Authentication;
import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.Identity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IdentityImpl implements Identity {
    private String id;
    private Map<String, String> properties = new LinkedHashMap<String, String>();
    private List<Authentication> authentications = new ArrayList<Authentication>();

    public IdentityImpl() {
    }

    /** A copy of another identity, so that what a caller changes is not stored until it is sent. */
    public IdentityImpl(Identity other) {
        setId(other.getId());
        properties.putAll(other.getProperties());
        for (Authentication authentication : other.getAuthentications()) {
            authentications.add(new Authentication(authentication.getUsername(), authentication.getPassword()));
        }
    }

    @Override
    public Id getId() {
        return id == null ? null : new IdImpl(id);
    }

    @Override
    public void setId(Id id) {
        this.id = id == null ? null : id.getValue();
    }

    @Override
    public String getPropertyValue(String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public List<Authentication> getAuthentications() {
        return authentications;
    }

    @Override
    public void setAuthentications(List<Authentication> authentications) {
        this.authentications = authentications;
    }

    @Override
    public void addAuthentication(Authentication authentication) {
        authentications.add(authentication);
    }
}
