/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest.apicomponent;

import com.gartebex.ics.net.rest.request.RequestDispatcher;

public class QueryComponent {
    public QueryComponent(RequestDispatcher requestDispatcher) {
    }
}
