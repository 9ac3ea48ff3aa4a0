package com.gartebex.bsi.web.controller;

import static com.gartebex.bsi.test.Identities.PASSWORD;
import static com.gartebex.bsi.test.Identities.createIndividual;
import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartebex.bsi.test.WebappClient.Answer;

import org.junit.Test;

/**
 * The JAX-RS resource of 002, served by Jersey at its @Path /icsresource.
 */
public class IcsResourceIT {

    @Test
    public void authenticateOneAnswersJson() throws Exception {
        // The query ends in "password=", so the password is appended to it.
        String query = "?username=" + encode(createIndividual("jaxrs")) + "&ipAddress=127.0.0.1&password=";
        Answer answer = get("/icsresource/authenticateone" + query + PASSWORD);
        assertEquals(200, answer.status);
        assertTrue(answer.contentType.startsWith("application/json"));
        // The answer carries the name Robin, as the XML variant's testIdentity does.
        assertEquals("Robin", answer.get("name"));
        assertEquals(400, get("/icsresource/authenticateone" + query + "wrong").status);
        // An unknown username with no IP answers 400.
        assertEquals(400, get("/icsresource/authenticateone?username=a&password=b").status);
    }

    @Test
    public void authenticateOneXmlAnswersXml() throws Exception {
        String email = createIndividual("jaxrs");
        Answer answer = get("/icsresource/authenticateonexml?username=" + encode(email) + "&password=" + PASSWORD
                + "&ipAddress=127.0.0.1");
        assertEquals(200, answer.status);
        assertTrue(answer.contentType.startsWith("text/xml"));
        assertTrue(answer.body.contains("<testIdentity><greeting>Hello</greeting><name>Robin</name></testIdentity>"));
        assertEquals(400, get("/icsresource/authenticateonexml?username=" + encode(email) + "&password=wrong&ipAddress=127.0.0.1").status);
        // A missing password answers 400.
        assertEquals(400, get("/icsresource/authenticateonexml?username=" + encode(email)).status);
        // Empty credentials from an IP no organisation holds answer 400.
        assertEquals(400, get("/icsresource/authenticateonexml?username=&password=&ipAddress=127.0.0.2").status);
    }
}
