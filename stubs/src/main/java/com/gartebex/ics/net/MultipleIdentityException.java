/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net;

import com.gartebex.ics.IcsException;

public class MultipleIdentityException extends IcsException {
    private static final long serialVersionUID = 1L;

    public MultipleIdentityException(String message) {
        super(message);
    }
}
