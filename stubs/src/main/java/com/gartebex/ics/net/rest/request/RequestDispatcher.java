/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest.request;

import org.apache.commons.httpclient.HttpClient;

/** Sends requests over HTTP in the real library; the in-memory stand-in sends none. */
public class RequestDispatcher {

    public RequestDispatcher(HttpClient httpClient) {
    }
}
