/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PropertyConverter {
    /** The format of ICS date-time properties, such as a licence's start and expires. */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private PropertyConverter() {
    }

    public static Date stringToDateTime(String value) throws ParseException {
        return new SimpleDateFormat(DATE_TIME_FORMAT).parse(value);
    }
}
