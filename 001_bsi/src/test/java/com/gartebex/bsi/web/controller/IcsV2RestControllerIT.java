/*
 * Tests the ICS v2 endpoints of the running webapp, mostly over GET with query parameters. Most
 * tests start by creating an individual with a product through createAccountWithProduct; then they
 * use the icsSessionId it answers with authorise, authorisedProducts or readSession. One test
 * signs in by IP address alone and checks the products licensed to that organisation. The last
 * test maps each missing parameter, wrong method and unknown session to its status code and
 * message.
 */
package com.gartebex.bsi.web.controller;

import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static com.gartebex.bsi.test.WebappClient.send;
import static com.gartebex.bsi.test.WebappClient.uniqueEmail;
import static org.junit.Assert.assertEquals;

import com.gartebex.bsi.test.WebappClient.Answer;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * /ics/v2 of 001, through the started webapp and the ICS stand-in's seed data: the grouping
 * learning.gartebex.com holds a licence to that product, and the organisation 10 is signed in from 127.0.0.1
 * and holds one to bestpractice.gartebex.com.
 */
public class IcsV2RestControllerIT {
    /**
     * The product definition that new accounts are created with; authorise checks it again later.
     */
    private static final String PRODUCT = "learning.gartebex.com";

    /**
     * Creates the individual and, in the same call, gives it the product, a profession and a
     * country.
     */
    private static Answer createAccount(String email) throws Exception {
        return get("/ics/v2/createAccountWithProduct?username=" + encode(email) + "&password=secret1&country=GB"
                + "&firstname=Ann&familyName=Smith&productDefinition=" + PRODUCT + "&profession=consultant");
    }

    @Test
    public void createAccountWithProductAnswersASessionAuthorisedToTheProduct() throws Exception {
        String email = uniqueEmail("ann");
        Answer created = createAccount(email);
        assertEquals(200, created.status);
        assertEquals(email, created.get("emailAddress"));
        assertEquals("Ann", created.get("forename"));

        // The session answered by account creation works at once: it is authorised to the product
        // it was created with.
        Answer authorised = get("/ics/v2/authorise?icsSessionId=" + created.get("icsSessionId") + "&definition=" + PRODUCT);
        assertEquals(200, authorised.status);
        assertEquals("authorised", authorised.body.trim());
        // A product the account was not given answers 403 rather than 401, since the session
        // itself is valid.
        Answer other = get("/ics/v2/authorise?icsSessionId=" + created.get("icsSessionId")
                + "&definition=journals.gartebex.com");
        assertEquals(403, other.status);
    }

    @Test
    public void createAccountWithAnUnknownProductAnswersWhyAndNamesByTheFamilyNameAlone() throws Exception {
        String query = "?password=secret1&country=GB&familyName=Smith&profession=consultant&productDefinition=";
        // An unknown product makes creation fail with 500 and a JSON error that names the missing
        // definition.
        Answer failed = get("/ics/v2/createAccountWithProduct" + query + "nosuch.gartebex.com&username=" + encode(uniqueEmail("ann")));
        assertEquals(500, failed.status);
        assertEquals("no identity named nosuch.gartebex.com", failed.get("error"));

        // Without a firstname the identity name is the family name alone, "Smith".
        String session = get("/ics/v2/createAccountWithProduct" + query + PRODUCT + "&username=" + encode(uniqueEmail("ann"))).get("icsSessionId");
        assertEquals("Smith", get("/ics/v2/readSession?icsSessionId=" + session).json().getAsJsonObject()
                .getAsJsonArray("identities").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void authenticateTakesTheRightPasswordOnly() throws Exception {
        String email = uniqueEmail("ann");
        // The id answered at creation must match the id answered by later authentication.
        String id = createAccount(email).get("id");

        Answer ok = get("/ics/v2/authenticate?username=" + encode(email) + "&password=secret1");
        assertEquals(200, ok.status);
        assertEquals(id, ok.get("id"));
        // A wrong password answers 500, not 401.
        assertEquals(500, get("/ics/v2/authenticate?username=" + encode(email) + "&password=wrong").status);
        // An IP address with no organisation answers 401 and a plain-text body, not JSON.
        Answer nobody = get("/ics/v2/authenticate?ipAddress=127.0.0.2");
        assertEquals(401, nobody.status);
        assertEquals("error authenticating", nobody.body.trim());
        // authenticate accepts GET only; a POST answers 404.
        assertEquals(404, send("POST", "/ics/v2/authenticate?ipAddress=127.0.0.1", null, null).status);
    }

    @Test
    public void authorisedProductsOfAnIpAuthenticatedOrganisation() throws Exception {
        // Signing in by IP address alone gives a session of organisation "10".
        Answer organisation = get("/ics/v2/authenticate?ipAddress=127.0.0.1");
        assertEquals("10", organisation.get("id"));
        String session = organisation.get("icsSessionId");

        Answer products = get("/ics/v2/authorisedProducts?icsSessionId=" + session);
        assertEquals(200, products.status);
        // The answer maps each product definition to "authorized".
        assertEquals("authorized", products.get("bestpractice.gartebex.com"));
        // productFilters is a comma-separated list. "journals" alone matches nothing licensed and
        // answers 401, while adding the fragment "best" matches the licensed product and answers
        // 200.
        assertEquals(401, get("/ics/v2/authorisedProducts?icsSessionId=" + session + "&productFilters=journals").status);
        assertEquals(200, get("/ics/v2/authorisedProducts?icsSessionId=" + session + "&productFilters=journals,best").status);
    }

    @Test
    public void readSessionListsTheIndividual() throws Exception {
        String email = uniqueEmail("ann");
        String session = createAccount(email).get("icsSessionId");

        Answer read = get("/ics/v2/readSession?icsSessionId=" + session);
        assertEquals(200, read.status);
        // The first identity of the session is the individual itself, with its e-mail address.
        JsonObject identity = read.json().getAsJsonObject().getAsJsonArray("identities").get(0).getAsJsonObject();
        assertEquals("individual", identity.get("type").getAsString());
        assertEquals(email, identity.get("emailAddress").getAsString());
    }

    @Test
    public void missingParametersAndInvalidSessionsAreRefused() throws Exception {
        // A request that lacks definition answers 404 with "missing parameters", while an unknown
        // session with every parameter answers 401.
        Answer missing = get("/ics/v2/authorise?icsSessionId=abc");
        assertEquals(404, missing.status);
        assertEquals("missing parameters", missing.body.trim());
        assertEquals(401, get("/ics/v2/authorise?icsSessionId=abc&definition=" + PRODUCT).status);
        // Without icsSessionId these endpoints answer 412, and with an unknown one they answer
        // 404.
        assertEquals(412, get("/ics/v2/authorisedProducts").status);
        assertEquals(404, get("/ics/v2/authorisedProducts?icsSessionId=abc").status);
        // readSession refuses POST with 405.
        assertEquals(405, send("POST", "/ics/v2/readSession?icsSessionId=abc", null, null).status);
        assertEquals(412, get("/ics/v2/readSession").status);
        Answer invalid = get("/ics/v2/readSession?icsSessionId=abc");
        assertEquals(404, invalid.status);
        assertEquals("ICS session abc not found or invalid", invalid.get("error"));
    }
}
