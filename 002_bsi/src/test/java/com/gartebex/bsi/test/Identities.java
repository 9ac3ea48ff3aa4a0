package com.gartebex.bsi.test;

import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static com.gartebex.bsi.test.WebappClient.uniqueEmail;

/**
 * Individuals that a test creates for itself through /ics/v3/createIdentity, and their sessions.
 */
public class Identities {
    /**
     * The one password that every individual created here shares.
     */
    public static final String PASSWORD = "pw-2026";

    /** Creates an individual with a unique e-mail address as username and PASSWORD; answers the address. */
    public static String createIndividual(String name) throws Exception {
        String email = uniqueEmail(name);
        get("/ics/v3/createIdentity?username=" + encode(email) + "&password=" + PASSWORD + "&country=GB&bmjOptIn=false");
        return email;
    }

    /** A new session of the individual, from /ics/v3/authenticate. */
    public static String signIn(String email) throws Exception {
        // Each call opens a new session.
        return get("/ics/v3/authenticate?username=" + encode(email) + "&password=" + PASSWORD).get("icsSessionId");
    }
}
