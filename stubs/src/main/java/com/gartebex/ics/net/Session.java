/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net;

import com.gartebex.ics.model.Id;

/** An ICS session: the identities that are signed in together. */
public interface Session {
    Id getId();
}
