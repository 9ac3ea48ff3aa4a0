/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics;

/** An error reported by ICS. */
public class IcsException extends Exception {
    private static final long serialVersionUID = 1L;

    public IcsException(String message) {
        super(message);
    }
}
