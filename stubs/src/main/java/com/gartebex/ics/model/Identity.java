/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.model;

import java.util.List;
import java.util.Map;

/** An ICS identity: a map of properties (type, name, emailAddress/0, ...) and its authentications. */
public interface Identity {
    Id getId();

    void setId(Id id);

    String getPropertyValue(String name);

    void setProperty(String name, String value);

    Map<String, String> getProperties();

    List<Authentication> getAuthentications();

    void setAuthentications(List<Authentication> authentications);

    void addAuthentication(Authentication authentication);
}
