/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest.response;

import java.util.ArrayList;
import java.util.List;

/** The answer to a request: the server's messages when it refused it. */
public class SimpleResponse {
    private final List<String> responseMessages = new ArrayList<String>();

    public List<String> getResponseMessages() {
        return responseMessages;
    }
}
