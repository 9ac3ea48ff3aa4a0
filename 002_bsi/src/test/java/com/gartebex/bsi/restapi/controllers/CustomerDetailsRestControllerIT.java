/*
 * Tests the account REST API of 002. Here an update is a POST to the account's URL carrying every
 * attribute, and an attribute sent as null is cleared. One test changes an account made through
 * ICS v3, using the id from authentication as the account id. It then checks the identity name
 * through ICS v2 readSession.
 */
package com.gartebex.bsi.restapi.controllers;

import static com.gartebex.bsi.test.Identities.PASSWORD;
import static com.gartebex.bsi.test.Identities.createIndividual;
import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static com.gartebex.bsi.test.WebappClient.send;
import static com.gartebex.bsi.test.WebappClient.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartebex.bsi.test.WebappClient.Answer;

import org.junit.Test;

/**
 * /restapi of 002: accounts are created as shell accounts and updated with all their attributes.
 */
public class CustomerDetailsRestControllerIT {
    private static final String JSON = "application/json";

    /**
     * Builds a request body that fills every attribute; only e-mail, country and the professions
     * array, passed as raw JSON, change between calls.
     */
    private static String account(String email, String country, String professions) {
        return "{\"email\":\"" + email + "\",\"country\":\"" + country + "\",\"title\":\"Dr\",\"givenName\":\"Dan\","
                + "\"familyName\":\"Brown\",\"address\":\"2 Low Rd\",\"bmaNumber\":\"1234567\",\"city\":\"Leeds\","
                + "\"province\":\"Yorkshire\",\"organisation\":\"Example Hospital\",\"postalCode\":\"LS1\","
                + "\"telephone\":\"0113\",\"graduationYear\":\"1999\",\"specialties\":[\"cardiology\"],"
                + "\"professions\":" + professions + "}";
    }

    @Test
    public void accountIsCreatedReadAndUpdated() throws Exception {
        String email = uniqueEmail("dan");
        Answer created = send("POST", "/restapi/accounts", JSON, account(email, "GB", "[\"consultant\"]"));
        assertEquals(201, created.status);
        String id = created.get("accountId");
        assertEquals("consultant", created.json().getAsJsonObject().getAsJsonArray("professions").get(0).getAsString());

        assertEquals(email, get("/restapi/accounts/" + id).get("email"));
        assertEquals(id, get("/restapi/accounts?email=" + encode(email)).json().getAsJsonArray().get(0)
                .getAsJsonObject().get("accountId").getAsString());

        // The update reuses the full body with a new country and profession, and a fresh read
        // confirms that the country was stored.
        Answer updated = send("POST", "/restapi/accounts/" + id, JSON, account(email, "IE", "[\"student\"]"));
        assertEquals(200, updated.status);
        assertEquals("IE", updated.get("country"));
        assertEquals("IE", get("/restapi/accounts/" + id).get("country"));
    }

    @Test
    public void updateWithNullAttributesClearsThemAndNamesByTheGivenNameAlone() throws Exception {
        String email = createIndividual("ann");
        // The id answered by ICS v3 authentication is used as the accountId of the REST API.
        Answer signedIn = get("/ics/v3/authenticate?username=" + encode(email) + "&password=" + PASSWORD);
        // Every optional attribute is null or an empty array, so the update clears them all and
        // leaves only e-mail, country and given name.
        Answer updated = send("POST", "/restapi/accounts/" + signedIn.get("id"), JSON, "{\"email\":\"" + email
                + "\",\"country\":\"GB\",\"title\":null,\"givenName\":\"Ann\",\"familyName\":null,\"address\":null,"
                + "\"bmaNumber\":null,\"city\":null,\"province\":null,\"organisation\":null,\"postalCode\":null,"
                + "\"telephone\":null,\"graduationYear\":null,\"specialties\":[],\"professions\":[]}");
        assertEquals(200, updated.status);
        assertTrue(updated.json().getAsJsonObject().get("familyName").isJsonNull());
        // The session opened before the update already shows the new name, which is the given name
        // alone since the family name was cleared.
        assertEquals("Ann", get("/ics/v2/readSession?icsSessionId=" + signedIn.get("icsSessionId")).json()
                .getAsJsonObject().getAsJsonArray("identities").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void invalidAccountsAreRefused() throws Exception {
        String email = uniqueEmail("bad");
        assertEquals("country code XX missing",
                send("POST", "/restapi/accounts", JSON, account(email, "XX", "[]")).get("error"));
        // Only the unknown code is listed in the message, without brackets.
        assertEquals("Invalid profession codes wizard",
                send("POST", "/restapi/accounts", JSON, account(email, "GB", "[\"wizard\"]")).get("error"));
        // The first create with this e-mail is meant to succeed, and its answer is not checked;
        // the second with the same address must fail.
        send("POST", "/restapi/accounts", JSON, account(email, "GB", "[]"));
        Answer inUse = send("POST", "/restapi/accounts", JSON, account(email, "GB", "[]"));
        assertEquals(400, inUse.status);
        assertEquals("email " + email + " already in use", inUse.get("error"));

        // An update that sends only the e-mail is refused with 400, since an update here must
        // carry the attributes.
        Answer partial = send("POST", "/restapi/accounts/1", JSON, "{\"email\":\"" + email + "\"}");
        assertEquals(400, partial.status);
        assertEquals(404, get("/restapi/accounts/424242").status);
    }
}
