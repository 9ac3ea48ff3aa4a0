/*
 * Tests the ICS remote endpoints, where the whole session travels as JSON. POST
 * /ics/remote/session answers a session in its body, and each later call sends that JSON back as a
 * URL-encoded session parameter. The tests read the session's parts and ask whether resources are
 * authorised, then delete the session. Failures answer 500 with the name of the exception in JSON.
 */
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
 * /ics/remote of 002: the session travels as the JSON that POST /ics/remote/session answers.
 */
public class IcsRemoteRestControllerIT {

    /**
     * Encodes the session JSON into the query and appends any further parameters, which must start
     * with "&"; no request body is sent.
     */
    private static Answer call(String method, String path, String session, String more) throws Exception {
        return send(method, path + "?session=" + encode(session) + more, null, null);
    }

    @Test
    public void sessionIsCreatedReadAuthorizedAndDeleted() throws Exception {
        String email = createIndividual("remote");
        // Credentials and an IP address are sent together as a form, so the session can hold both
        // the individual and the organisation for that address.
        Answer created = send("POST", "/ics/remote/session", "application/x-www-form-urlencoded",
                "username=" + encode(email) + "&password=" + PASSWORD + "&ipAddress=127.0.0.1");
        assertEquals(200, created.status);
        String session = created.body;

        // Here the session answers two entries, and the primary organisation read below is "10".
        assertEquals(2, call("GET", "/ics/remote/session", session, "").json().getAsJsonArray().size());
        JsonObject individual = call("GET", "/ics/remote/session/individual", session, "").json().getAsJsonObject();
        // Properties are keyed with an index suffix, such as "emailAddress/0".
        assertEquals(email, individual.getAsJsonObject("properties").get("emailAddress/0").getAsString());
        assertEquals("10", call("GET", "/ics/remote/session/primaryOrganisation", session, "").get("id"));
        // Authorisation can be asked for by resource URI or by resource definition; the answer is
        // "true" or "false" as a string.
        assertEquals("true", call("GET", "/ics/remote/resource/authorized", session,
                "&resourceUri=" + encode("http://bestpractice.gartebex.com/a")).get("authorized"));
        assertEquals("false", call("GET", "/ics/remote/resource/authorized", session,
                "&resourceDefinition=journals.gartebex.com").get("authorized"));

        assertEquals(200, call("DELETE", "/ics/remote/session", session, "").status);
        Answer ended = call("GET", "/ics/remote/session", session, "");
        // After DELETE the same session JSON is refused with 500 and InvalidSessionException.
        assertEquals(500, ended.status);
        assertEquals("InvalidSessionException", ended.get("exception"));
    }

    @Test
    public void errorsAnswerTheExceptionAsJson() throws Exception {
        // Unknown credentials answer 500 with NoAuthenticationDataException.
        Answer wrongPassword = send("POST", "/ics/remote/session?username=nobody@example.org&password=x", null, null);
        assertEquals(500, wrongPassword.status);
        assertEquals("NoAuthenticationDataException", wrongPassword.get("exception"));
        // A POST without credentials still answers a session, but its individual reads as an empty
        // body.
        String anonymous = send("POST", "/ics/remote/session", null, null).body;
        assertEquals("", call("GET", "/ics/remote/session/individual", anonymous, "").body);
        assertEquals(500, call("POST", "/ics/remote/session/individual", anonymous, "").status);
        // A session parameter that is not session JSON answers 500.
        assertEquals(500, get("/ics/remote/session?session=nonsense").status);
    }
}
