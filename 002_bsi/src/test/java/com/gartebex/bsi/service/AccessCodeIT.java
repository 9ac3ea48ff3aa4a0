/*
 * Tests redeeming access codes through ICS v3 for a signed-in individual. One test first checks a
 * valid code without spending it, then spends it and sees the product authorised, then sees it
 * refused as already used. The other test runs a table of unusable codes and sessions, each with
 * its status and plain-text message. Each test signs in a new individual, so a code spent in one
 * test does not affect the other's session.
 */
package com.gartebex.bsi.service;

import static com.gartebex.bsi.test.Identities.createIndividual;
import static com.gartebex.bsi.test.Identities.signIn;
import static com.gartebex.bsi.test.WebappClient.get;
import static org.junit.Assert.assertEquals;

import com.gartebex.bsi.test.WebappClient.Answer;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * /ics/v3/redeemAccessCode with the ICS stand-in's access codes: LIBRARY-2026 is valid for the organisation 11,
 * licensed to journals.gartebex.com until 2098-06-30; LIBRARY-2019 has expired, LIBRARY-PAUSED is inactive and
 * LIBRARY-FULL is used up.
 */
public class AccessCodeIT {

    /**
     * checkOnly is passed as the text "true" or "false". A check reports the code's organisation
     * and products, and only "false" spends the code.
     */
    private static Answer redeem(String session, String checkOnly, String code) throws Exception {
        return get("/ics/v3/redeemAccessCode?icsSessionId=" + session + "&checkOnly=" + checkOnly + "&accessCode=" + code);
    }

    @Test
    public void codeIsCheckedThenSpentAndItsProductsAuthorised() throws Exception {
        String session = signIn(createIndividual("code"));
        String journals = "/ics/v2/authorise?icsSessionId=" + session + "&definition=journals.gartebex.com";

        Answer checked = redeem(session, "true", "LIBRARY-2026");
        assertEquals(200, checked.status);
        JsonObject result = checked.json().getAsJsonObject();
        assertEquals(false, result.get("spent").getAsBoolean());
        assertEquals("Example Medical Library", result.get("organisation").getAsString());
        JsonObject product = result.getAsJsonArray("products").get(0).getAsJsonObject();
        assertEquals("journals.gartebex.com", product.get("product").getAsString());
        assertEquals("2098-06-30T00:00:00", product.get("expiryDate").getAsString());
        // Checking a code grants nothing: the product is still refused.
        assertEquals(403, get(journals).status);

        // Spending the code answers spent true and grants its products to the session, so
        // authorise now answers 200.
        assertEquals(true, redeem(session, "false", "LIBRARY-2026").json().getAsJsonObject().get("spent").getAsBoolean());
        assertEquals(200, get(journals).status);
        Answer again = redeem(session, "false", "LIBRARY-2026");
        // Spending the same code again answers 405 with a plain-text message.
        assertEquals(405, again.status);
        assertEquals("Access code already used", again.body.trim());
    }

    @Test
    public void unusableCodesAndSessionsAreRefused() throws Exception {
        String session = signIn(createIndividual("code"));
        // Each row holds the session, the code, the expected status as text, and the expected
        // body.
        String[][] cases = {
                {session, "NO-SUCH-CODE", "404", "Access code not found"},
                {session, "bad%20code!", "404", "Access code not found"},
                {session, "LIBRARY-2019", "405", "Access code expired"},
                {session, "LIBRARY-PAUSED", "405", "Access code not available"},
                {session, "LIBRARY-FULL", "405", "Access code has reached maximum usage"},
                {"abc", "LIBRARY-2026", "401", "Invalid session id"},
                {get("/ics/v3/authenticate?ipAddress=127.0.0.1").get("icsSessionId"), "LIBRARY-2026", "401",
                        "Invalid session - no individual"},
        };
        for (String[] refused : cases) {
            Answer answer = redeem(refused[0], "true", refused[1]);
            assertEquals(refused[1], Integer.parseInt(refused[2]), answer.status);
            assertEquals(refused[3], answer.body.trim());
        }
        // Without accessCode the request is refused with "missing parameters".
        assertEquals("missing parameters", get("/ics/v3/redeemAccessCode?icsSessionId=" + session + "&checkOnly=true")
                .body.trim());
    }
}
