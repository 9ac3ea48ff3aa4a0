/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest.apicomponent;

import com.gartebex.ics.InMemoryIcsServer;
import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.Session;
import com.gartebex.ics.net.rest.request.RequestDispatcher;

/** The identity operations of the REST API. */
public class IdentityComponent {
    public IdentityComponent(RequestDispatcher requestDispatcher, QueryComponent queryComponent,
                             SessionComponent sessionComponent) {
    }

    public Identity findIdentity(Session session, Id id) throws IcsException {
        InMemoryIcsServer.get().sessionIdentityIds(session.getId().getValue());
        return InMemoryIcsServer.get().findIdentity(id.getValue());
    }
}
