package com.gartebex.bsi.web.controller;

import static com.gartebex.bsi.test.Identities.PASSWORD;
import static com.gartebex.bsi.test.Identities.createIndividual;
import static com.gartebex.bsi.test.Identities.signIn;
import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static com.gartebex.bsi.test.WebappClient.uniqueEmail;
import static org.junit.Assert.assertEquals;

import com.gartebex.bsi.test.WebappClient.Answer;

import org.junit.Test;

/**
 * /ics/v3 of 002 (the password reminder and access codes have tests of their own). Products come from
 * WEB-INF/data/products.xml and agree with the ICS stand-in's seed data.
 */
public class IcsV3RestControllerIT {
    private static final String JOURNALS = "journals.gartebex.com";

    private static String subscribe(String session, String dates) throws Exception {
        return get("/ics/v3/subscribe?icsSessionId=" + session + "&definition=" + JOURNALS + dates).body.trim();
    }

    @Test
    public void createIdentityThenAuthenticate() throws Exception {
        String email = uniqueEmail("v3");
        Answer created = get("/ics/v3/createIdentity?username=" + encode(email) + "&password=" + PASSWORD + "&country=GB");
        assertEquals(200, created.status);
        assertEquals(email, created.get("emailAddress"));

        Answer again = get("/ics/v3/createIdentity?username=" + encode(email) + "&password=other&country=GB");
        assertEquals(202, again.status);
        assertEquals("User already exists", again.body.trim());
        assertEquals("missing parameters", get("/ics/v3/createIdentity?username=" + encode(email)).body.trim());

        Answer authenticated = get("/ics/v3/authenticate?username=" + encode(email) + "&password=" + PASSWORD);
        assertEquals(created.get("id"), authenticated.get("id"));
        assertEquals(500, get("/ics/v3/authenticate?username=" + encode(email) + "&password=wrong").status);
    }

    @Test
    public void subscriptionIsSeenByAuthoriseAuthoriseFullAndCheckProductSubscription() throws Exception {
        String session = signIn(createIndividual("v3"));
        assertEquals(403, get("/ics/v3/authorise?icsSessionId=" + session + "&definition=" + JOURNALS).status);

        assertEquals("subscribed", subscribe(session, "&expiry=31/12/2030"));
        assertEquals("existing subscription with equal or later expiry", subscribe(session, "&expiry=30/12/2030"));
        assertEquals("subscribed", subscribe(session, "&expiry=31/12/2031"));

        Answer authorised = get("/ics/v3/authorise?icsSessionId=" + session + "&definition=" + JOURNALS);
        assertEquals("2031-12-31T00:00:00", authorised.get("expiryDate"));
        Answer full = get("/ics/v3/authoriseFull?icsSessionId=" + session + "&definition=" + JOURNALS);
        assertEquals("2031-12-31T00:00:00", full.get("expiryDate"));
        assertEquals("true", full.get("individual"));

        String check = "/ics/v3/checkProductSubscription?icsSessionId=" + session + "&definition=" + JOURNALS + "&date=";
        assertEquals("true", get(check + "01/06/2031").body.trim());
        assertEquals("false", get(check + "01/06/2032").body.trim());
        assertEquals("Cannot parse date parameter", get(check + "June").body.trim());
    }

    @Test
    public void authoriseFullNamesTheLicensedOrganisation() throws Exception {
        String session = get("/ics/v3/authenticate?ipAddress=127.0.0.1").get("icsSessionId");
        Answer full = get("/ics/v3/authoriseFull?icsSessionId=" + session + "&definition=bestpractice.gartebex.com");
        assertEquals("false", full.get("individual"));
        assertEquals("Example Hospital", full.get("organisationName"));
        assertEquals("10", full.get("organisationId"));
        assertEquals(403, get("/ics/v3/authoriseFull?icsSessionId=" + session + "&definition=" + JOURNALS).status);
    }

    @Test
    public void subscribeChecksItsInput() throws Exception {
        String session = signIn(createIndividual("v3"));
        assertEquals("Expiry date in past", subscribe(session, "&expiry=31/12/2020"));
        assertEquals("Expiry date before start date", subscribe(session, "&start=01/01/2031&expiry=31/12/2030"));
        assertEquals("Cannot parse date parameters", subscribe(session, "&expiry=soon"));
        assertEquals("missing parameters", subscribe(session, ""));
        Answer unknown = get("/ics/v3/subscribe?icsSessionId=" + session + "&definition=nothing&expiry=31/12/2030");
        assertEquals(404, unknown.status);
        assertEquals("Cannot find product", unknown.body.trim());
        Answer noIndividual = get("/ics/v3/subscribe?icsSessionId=" + get("/ics/v3/authenticate?ipAddress=127.0.0.1")
                .get("icsSessionId") + "&definition=" + JOURNALS + "&expiry=31/12/2030");
        assertEquals(401, noIndividual.status);
        assertEquals(401, get("/ics/v3/subscribe?icsSessionId=abc&definition=" + JOURNALS + "&expiry=31/12/2030").status);
        assertEquals(401, get("/ics/v3/authoriseFull?icsSessionId=abc&definition=" + JOURNALS).status);
    }
}
