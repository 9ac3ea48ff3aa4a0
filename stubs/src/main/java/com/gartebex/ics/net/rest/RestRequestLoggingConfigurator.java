/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.net.rest;

/** Configures request logging in the real library; nothing to configure in the stand-in. */
public class RestRequestLoggingConfigurator {
}
