/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest.response;

import com.gartebex.ics.model.Id;

/** The answer to a create request: the new object's id. */
public class IdResponse extends SimpleResponse {
    private Id id;

    public void setId(Id id) {
        this.id = id;
    }

    public Id parse() {
        return id;
    }
}
