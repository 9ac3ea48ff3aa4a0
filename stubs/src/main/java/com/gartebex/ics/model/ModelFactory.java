/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.model;

import com.gartebex.ics.model.impl.IdImpl;
import com.gartebex.ics.model.impl.IdentityImpl;

public final class ModelFactory {
    private ModelFactory() {
    }

    public static Id createId(String value) {
        return new IdImpl(value);
    }

    public static Identity createIdentity() {
        return new IdentityImpl();
    }

    public static Authentication createAuthentication() {
        return new Authentication();
    }
}
