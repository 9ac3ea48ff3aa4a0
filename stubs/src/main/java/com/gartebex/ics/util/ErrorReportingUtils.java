/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.util;

import com.gartebex.ics.IcsException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class ErrorReportingUtils {
    private ErrorReportingUtils() {
    }

    public static IcsException buildAndLogIcsException(Logger log, String message, ErrorReportingLevel level) {
        log.log(Level.toLevel(level.name()), message);
        return new IcsException(message);
    }
}
