package com.gartebex.bsi.web.controller;

import static com.gartebex.bsi.test.Identities.PASSWORD;
import static com.gartebex.bsi.test.Identities.createIndividual;
import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static org.junit.Assert.assertEquals;

import com.gartebex.bsi.test.WebappClient.Answer;
import com.google.gson.JsonArray;

import org.junit.Test;

/**
 * /ics/v2 of 002. The seed organisation 10 is signed in from 127.0.0.1 and licensed to bestpractice.gartebex.com.
 */
public class IcsV2RestControllerIT {

    @Test
    public void individualAndOrganisationAuthenticate() throws Exception {
        String email = createIndividual("v2");
        Answer individual = get("/ics/v2/authenticate?username=" + encode(email) + "&password=" + PASSWORD);
        assertEquals(200, individual.status);
        assertEquals(email, individual.get("emailAddress"));
        assertEquals("10", get("/ics/v2/authenticate?ipAddress=127.0.0.1").get("id"));
        assertEquals(401, get("/ics/v2/authenticate?ipAddress=127.0.0.2").status);
    }

    @Test
    public void authoriseAndAuthorisedProductsFollowTheLicences() throws Exception {
        String session = get("/ics/v2/authenticate?ipAddress=127.0.0.1").get("icsSessionId");
        assertEquals("authorised", get("/ics/v2/authorise?icsSessionId=" + session
                + "&definition=http://bestpractice.gartebex.com/topics/1").body.trim());
        assertEquals(403, get("/ics/v2/authorise?icsSessionId=" + session + "&definition=journals.gartebex.com").status);
        assertEquals("authorized", get("/ics/v2/authorisedProducts?icsSessionId=" + session).get("bestpractice.gartebex.com"));
        assertEquals(401, get("/ics/v2/authorisedProducts?icsSessionId=" + session + "&productFilters=journals").status);
    }

    @Test
    public void readSessionListsIndividualAndOrganisation() throws Exception {
        String email = createIndividual("v2");
        String session = get("/ics/v2/authenticate?username=" + encode(email) + "&password=" + PASSWORD
                + "&ipAddress=127.0.0.1").get("icsSessionId");
        JsonArray identities = get("/ics/v2/readSession?icsSessionId=" + session).json().getAsJsonObject()
                .getAsJsonArray("identities");
        assertEquals(2, identities.size());
        assertEquals(email, identities.get(0).getAsJsonObject().get("emailAddress").getAsString());
        assertEquals("Example Hospital", identities.get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void missingParametersAndInvalidSessionsAreRefused() throws Exception {
        assertEquals("missing parameters", get("/ics/v2/authorise?definition=x").body.trim());
        assertEquals(401, get("/ics/v2/authorise?icsSessionId=abc&definition=x").status);
        assertEquals(412, get("/ics/v2/authorisedProducts").status);
        assertEquals(404, get("/ics/v2/authorisedProducts?icsSessionId=abc").status);
        assertEquals(412, get("/ics/v2/readSession").status);
        assertEquals(404, get("/ics/v2/readSession?icsSessionId=abc").status);
    }
}
