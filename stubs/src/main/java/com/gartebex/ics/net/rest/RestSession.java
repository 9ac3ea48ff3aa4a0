/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest;

import com.gartebex.ics.InMemoryIcsServer;
import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.impl.IdImpl;
import com.gartebex.ics.net.Session;
import com.gartebex.ics.net.rest.request.AbstractRequest;
import com.gartebex.ics.net.rest.response.IdResponse;
import com.gartebex.ics.net.rest.response.SimpleResponse;

/** A session bound on the ICS server; it makes the identity requests. */
public class RestSession implements Session {
    private final Id id;

    public RestSession(String id) {
        this.id = new IdImpl(id);
    }

    @Override
    public Id getId() {
        return id;
    }

    public AbstractRequest getCreateIdentityRequest(final Identity identity) {
        return new AbstractRequest(new IdResponse()) {
            @Override
            protected void perform(SimpleResponse response) throws IcsException {
                ((IdResponse) response).setId(InMemoryIcsServer.get().createIdentity(identity));
            }
        };
    }

    public AbstractRequest getUpdateIdentityRequest(final Identity identity) {
        return new AbstractRequest(new SimpleResponse()) {
            @Override
            protected void perform(SimpleResponse response) throws IcsException {
                InMemoryIcsServer.get().updateIdentity(identity);
            }
        };
    }
}
