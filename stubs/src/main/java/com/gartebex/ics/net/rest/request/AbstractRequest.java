/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest.request;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.net.rest.response.SimpleResponse;

/** A request to the ICS server; a refused request is not successful and its response carries the reason. */
public abstract class AbstractRequest {
    private final SimpleResponse response;

    protected AbstractRequest(SimpleResponse response) {
        this.response = response;
    }

    public SimpleResponse submit() {
        try {
            perform(response);
        } catch (IcsException e) {
            response.getResponseMessages().add(e.getMessage());
        }
        return response;
    }

    public boolean isSuccessful() {
        return response.getResponseMessages().isEmpty();
    }

    protected abstract void perform(SimpleResponse response) throws IcsException;
}
