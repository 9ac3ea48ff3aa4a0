/*
 * Exercises the account REST API of the running webapp over HTTP, one scenario per test, and
 * checks status codes, JSON fields and exact error texts. Each test makes its own unique e-mail
 * addresses, so the tests share no state and can run in any order. Some tests cross-check an
 * account change through the ICS v2 endpoints: authenticate proves the stored password, and
 * readSession shows the identity's name. The last test checks that the swagger listing links the
 * account operations.
 */
package com.gartebex.bsi.restapi.controllers;

import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static com.gartebex.bsi.test.WebappClient.send;
import static com.gartebex.bsi.test.WebappClient.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartebex.bsi.test.WebappClient.Answer;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * /restapi of 001 through the started webapp; countries, specialties and professions come from its LOV file,
 * the valid BMA numbers and the email-alert grouping from the ICS stand-in's seed data.
 */
public class CustomerDetailsRestControllerIT {
    /**
     * Sent as the Content-Type of every request that carries a JSON body; DELETE requests pass
     * null instead.
     */
    private static final String JSON = "application/json";

    private static Answer create(String json) throws Exception {
        return send("POST", "/restapi/accounts", JSON, json);
    }

    /**
     * Builds a full valid account so that other tests need only change one thing: a lower-case
     * country, one profession and one specialty, a seven-digit BMA number, and an address holding
     * an empty line.
     */
    private static Answer createAccount(String email) throws Exception {
        return create("{\"email\":\"" + email + "\",\"country\":\"gb\",\"givenName\":\"Bob\",\"familyName\":\"Jones\","
                + "\"password\":\"pw1\",\"professions\":[\"registrar\"],\"specialties\":[\"oncology\"],"
                + "\"bmaNumber\":\"1234567\",\"graduationYear\":\"2001\",\"address\":\"1 High St\\n\\nTown\"}");
    }

    @Test
    public void accountIsCreatedReadUpdatedAndDeleted() throws Exception {
        String email = uniqueEmail("bob");
        Answer created = createAccount(email);
        assertEquals(201, created.status);
        String id = created.get("accountId");
        // The country was sent as "gb" and is answered as "GB", so country codes are upper-cased
        // when stored.
        assertEquals("GB", created.get("country"));
        // The password itself is never echoed; the answer only says that one is set. A shell
        // account answers null here instead.
        assertEquals("-password has been set-", created.get("password"));
        assertEquals("registrar", created.json().getAsJsonObject().getAsJsonArray("professions").get(0).getAsString());
        // The address "1 High St\n\nTown" comes back as "1 High St\nTown", so the empty line
        // between the parts is dropped.
        assertEquals("1 High St\nTown", created.get("address"));
        // The new account can sign in through ICS v2 straight away, which shows the password from
        // the create request was stored.
        assertEquals(200, get("/ics/v2/authenticate?username=" + encode(email) + "&password=pw1").status);

        Answer read = get("/restapi/accounts/" + id);
        assertEquals(200, read.status);
        assertEquals(email, read.get("email"));
        // A lookup by e-mail answers a JSON array of accounts, not a single object; the first
        // entry must be this account.
        Answer byEmail = get("/restapi/accounts?email=" + encode(email));
        assertEquals(id, byEmail.json().getAsJsonArray().get(0).getAsJsonObject().get("accountId").getAsString());

        // The PUT sends only e-mail, country and given name, and the answer must carry the changed
        // values.
        Answer updated = send("PUT", "/restapi/accounts/" + id, JSON,
                "{\"email\":\"" + email + "\",\"country\":\"IE\",\"givenName\":\"Robert\"}");
        assertEquals(200, updated.status);
        assertEquals("IE", updated.get("country"));
        assertEquals("Robert", updated.get("givenName"));
        // A new ICS session, opened after the update, shows the identity name as the new given
        // name "Robert".
        String session = get("/ics/v2/authenticate?username=" + encode(email) + "&password=pw1").get("icsSessionId");
        assertEquals("Robert", get("/ics/v2/readSession?icsSessionId=" + session).json().getAsJsonObject()
                .getAsJsonArray("identities").get(0).getAsJsonObject().get("name").getAsString());

        assertEquals(200, send("DELETE", "/restapi/accounts/" + id, null, null).status);
        assertEquals(404, get("/restapi/accounts/" + id).status);
        // A second DELETE of the same id answers 404, so deleting an account twice counts as an
        // error.
        assertEquals(404, send("DELETE", "/restapi/accounts/" + id, null, null).status);
    }

    @Test
    public void accountWithoutPasswordIsAShellAccountAndTheEmailIsThenInUse() throws Exception {
        String email = uniqueEmail("shell");
        // An account created with no password is a shell account; it can still be read by id.
        Answer created = create("{\"email\":\"" + email + "\",\"country\":\"US\"}");
        assertEquals(201, created.status);
        assertTrue(created.json().getAsJsonObject().get("password").isJsonNull());
        assertEquals(200, get("/restapi/accounts/" + created.get("accountId")).status);

        // The shell account holds the address, so a second create with the same e-mail fails even
        // though it adds a password.
        Answer again = create("{\"email\":\"" + email + "\",\"country\":\"US\",\"password\":\"pw\"}");
        assertEquals(400, again.status);
        assertEquals("email " + email + " already in use", again.get("error"));
    }

    @Test
    public void updateRefusesTheEmailOfAnotherAccount() throws Exception {
        String taken = uniqueEmail("taken");
        createAccount(taken);
        String id = createAccount(uniqueEmail("bob")).get("accountId");

        // Changing an account to another account's e-mail answers 409 Conflict, while a duplicate
        // e-mail on create answers 400.
        Answer conflict = send("PUT", "/restapi/accounts/" + id, JSON, "{\"email\":\"" + taken + "\",\"country\":\"GB\"}");
        assertEquals(409, conflict.status);
    }

    @Test
    public void invalidAccountDetailsAreRefused() throws Exception {
        String email = uniqueEmail("bad");
        // Each row pairs a create request body with the exact error text it must draw; each body
        // has one fault only.
        String[][] cases = {
                {"{\"email\":\"" + email + "\",\"colour\":\"red\"}", "Unrecognised Parameters -colour"},
                {"{\"country\":\"GB\"}", "Missing attribute - email address"},
                {"{\"email\":\"nobody\"}", "Incorrect email format"},
                {"{\"email\":\"" + email + "\",\"specialties\":\"oncology\"}", "Specialties should be an array"},
                {"{\"email\":\"" + email + "\",\"bmaNumber\":\"999\"}", "bma membership number invalid"},
                {"{\"email\":\"" + email + "\",\"password\":\"a b\"}", "password is invalid, should be non-blank and have no spaces"},
                {"{\"email\":\"" + email + "\",\"country\":\"XX\"}", "country code XX missing"},
                {"{\"email\":\"" + email + "\",\"specialties\":[\"astrology\"]}", "Invalid Specialties [astrology]"},
                {"{\"email\":\"" + email + "\",\"professions\":[\"student\",\"wizard\"]}", "Invalid Professions [wizard]"},
                {"{\"email\":\"" + email + "\",\"graduationYear\":\"1800\"}", "Invalid Graduation Year 1800"},
        };
        for (String[] invalid : cases) {
            Answer answer = create(invalid[0]);
            assertEquals(invalid[0], 400, answer.status);
            JsonObject error = answer.json().getAsJsonObject();
            // Some checks answer their message under "Error" with a capital E and others under
            // "error", so the test accepts either key.
            assertEquals(invalid[1], (error.has("error") ? error.get("error") : error.get("Error")).getAsString());
        }
        // A body that is not JSON at all is refused with 400 before any field is checked.
        assertEquals(400, create("{not json").status);
        // No refused create may leave an account behind, so the lookup by the shared e-mail must
        // answer an empty array.
        assertEquals(0, get("/restapi/accounts?email=" + encode(email)).json().getAsJsonArray().size());
    }

    @Test
    public void lookupsRefuseMissingOrMalformedInput() throws Exception {
        // A lookup with no email parameter and one with a malformed address each answer their own
        // message.
        assertEquals("Missing email address", get("/restapi/accounts").get("error"));
        assertEquals("Incorrect email format", get("/restapi/accounts?email=nobody").get("error"));
        Answer unknown = get("/restapi/accounts/424242");
        assertEquals(404, unknown.status);
        // The message text starts with a space, and the assertion keeps it exactly as the API
        // answers it.
        assertEquals(" Id 424242 cannot be found.", unknown.get("error"));
    }

    @Test
    public void emailAlertPreferencesAreAddedAndRemoved() throws Exception {
        String id = createAccount(uniqueEmail("alerts")).get("accountId");
        // The preference path names the alert group and then the account id.
        String alert = "/restapi/preferences/emailalert.weekly-digest/" + id;

        // PUT subscribes and DELETE unsubscribes; neither sends a body, and each answers the plain
        // text "ok".
        assertEquals("ok", send("PUT", alert, JSON, null).body);
        assertEquals("ok", send("DELETE", alert, JSON, null).body);

        // An unknown alert name is refused with 400 and a JSON error.
        Answer unknownAlert = send("PUT", "/restapi/preferences/no-such-alert/" + id, JSON, null);
        assertEquals(400, unknownAlert.status);
        assertEquals("email alert does not exist", unknownAlert.get("error"));
        // This name draws a different message from the unknown alert above.
        assertEquals("this does not look like an email alert group",
                send("PUT", "/restapi/preferences/Example%20Hospital/" + id, JSON, null).get("error"));
        // Removing an alert from an account id that does not exist is refused by name.
        assertEquals("accountId does not exist",
                send("DELETE", "/restapi/preferences/emailalert.weekly-digest/424242", JSON, null).get("error"));
    }

    @Test
    public void apiDocsListTheAccountOperations() throws Exception {
        // The swagger index links the restapi listing, and that listing must include the path
        // template of a single account.
        assertTrue(get("/api-docs").body.contains("/api-docs/demo/restapi"));
        assertTrue(get("/api-docs/demo/restapi").body.contains("/restapi/accounts/{accountId}"));
    }
}
