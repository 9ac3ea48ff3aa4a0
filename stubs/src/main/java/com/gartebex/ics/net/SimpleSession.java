/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net;

import com.gartebex.ics.model.Id;

/** A session known only by its id, as it travels in JSON. */
public class SimpleSession implements Session {
    private Id id;

    @Override
    public Id getId() {
        return id;
    }

    public void setId(Id id) {
        this.id = id;
    }
}
