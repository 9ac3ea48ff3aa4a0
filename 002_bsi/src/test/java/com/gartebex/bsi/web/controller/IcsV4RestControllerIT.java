package com.gartebex.bsi.web.controller;

import static com.gartebex.bsi.test.Identities.PASSWORD;
import static com.gartebex.bsi.test.Identities.createIndividual;
import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static com.gartebex.bsi.test.WebappClient.send;
import static org.junit.Assert.assertEquals;

import com.gartebex.bsi.test.WebappClient.Answer;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * /ics/v4 of 002: a session's life from authenticate to terminateSession.
 */
public class IcsV4RestControllerIT {

    @Test
    public void sessionIsAuthenticatedReadAuthorizedAndTerminated() throws Exception {
        String email = createIndividual("v4");
        Answer authenticated = send("POST", "/ics/v4/authenticate?username=" + encode(email) + "&password=" + PASSWORD
                + "&ipAddress=127.0.0.1", null, null);
        assertEquals(200, authenticated.status);
        String session = authenticated.get("icsSessionId");

        assertEquals(session, get("/ics/v4/checkSession?icsSessionId=" + session).get("icsSessionId"));
        JsonObject individual = get("/ics/v4/readSession?icsSessionId=" + session).json().getAsJsonObject()
                .getAsJsonArray("identities").get(0).getAsJsonObject();
        assertEquals(email, individual.get("email").getAsString());
        assertEquals("true", get("/ics/v4/authorize?icsSessionId=" + session
                + "&resourceUri=http://bestpractice.gartebex.com/topics/1").get("authorized"));
        assertEquals(401, get("/ics/v4/authorize?icsSessionId=" + session
                + "&resourceUri=http://journals.gartebex.com/a").status);

        assertEquals(session, send("POST", "/ics/v4/terminateSession?icsSessionId=" + session, null, null)
                .get("icsSessionTerminated"));
        assertEquals(404, get("/ics/v4/checkSession?icsSessionId=" + session).status);
        assertEquals(404, get("/ics/v4/readSession?icsSessionId=" + session).status);
    }

    @Test
    public void wrongMethodsAndMissingParametersAreRefused() throws Exception {
        Answer wrongMethod = get("/ics/v4/authenticate?ipAddress=127.0.0.1");
        assertEquals(405, wrongMethod.status);
        assertEquals("GET not allowed", wrongMethod.get("error"));
        assertEquals(412, send("POST", "/ics/v4/authenticate?username=a&password=b", null, null).status);
        assertEquals(412, get("/ics/v4/checkSession").status);
        assertEquals(405, get("/ics/v4/terminateSession?icsSessionId=abc").status);
        assertEquals(500, send("POST", "/ics/v4/authenticate?ipAddress=127.0.0.1&username=nobody@example.org&password=x",
                null, null).status);
    }
}
