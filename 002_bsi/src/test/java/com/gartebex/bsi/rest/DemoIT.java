/*
 * Tests the demo authentication endpoint, which answers the session of an individual. The
 * individual can be sent as a JSON form or as path variables. Each test creates its own individual
 * with the shared test password, and failures come back as 400 with a message.
 */
package com.gartebex.bsi.rest;

import static com.gartebex.bsi.test.Identities.PASSWORD;
import static com.gartebex.bsi.test.Identities.createIndividual;
import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static com.gartebex.bsi.test.WebappClient.send;
import static org.junit.Assert.assertEquals;

import com.gartebex.bsi.test.WebappClient.Answer;

import org.junit.Test;

/**
 * /demo/authenticate of 002: JSON form and path variables.
 */
public class DemoIT {

    @Test
    public void userAuthenticatesWithAJsonForm() throws Exception {
        String email = createIndividual("demo");
        Answer answer = send("POST", "/demo/authenticate/user", "application/json",
                "{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}");
        assertEquals(200, answer.status);
        assertEquals(email, answer.get("emailAddress"));
        // The icsSessionId answered is 36 characters long.
        assertEquals(36, answer.get("icsSessionId").length());
    }

    @Test
    public void userAuthenticatesWithPathVariables() throws Exception {
        String email = createIndividual("demo");
        // The e-mail is URL-encoded because it travels as a path segment, followed by the
        // password.
        Answer answer = get("/demo/authenticate/user/" + encode(email) + "/" + PASSWORD);
        assertEquals(200, answer.status);
        assertEquals(email, answer.get("emailAddress"));
    }

    @Test
    public void failuresAnswer400WithTheMessage() throws Exception {
        String email = createIndividual("demo");
        // A wrong password and an unknown IP address both answer 400, but each carries its own
        // message text.
        Answer wrong = get("/demo/authenticate/user/" + encode(email) + "/wrong");
        assertEquals(400, wrong.status);
        assertEquals("invalid username or password", wrong.get("message"));
        Answer nobody = send("POST", "/demo/authenticate/user", "application/json", "{\"ipAddress\":\"127.0.0.2\"}");
        assertEquals(400, nobody.status);
        assertEquals("autentication failed", nobody.get("message"));
    }
}
