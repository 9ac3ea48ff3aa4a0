/*
 * Tests the static home page, the site-access filter and the swagger index of 002 over HTTP. One
 * path under the blocked prefix must answer 403, while an ICS path passes the filter and answers
 * itself.
 */
package com.gartebex.bsi.web;

import static com.gartebex.bsi.test.WebappClient.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartebex.bsi.test.WebappClient.Answer;

import org.junit.Test;

/**
 * The home page, the site-access filter (WEB-INF/configuration.properties makes /xml inaccessible) and the
 * swagger documentation of 002.
 */
public class SiteIT {

    @Test
    public void homePageIsServed() throws Exception {
        Answer home = get("/home.html");
        assertEquals(200, home.status);
        assertTrue(home.body.contains("<h1>BSI</h1>"));
    }

    @Test
    public void inaccessiblePathAnswers403AndOthersPass() throws Exception {
        assertEquals(403, get("/xml/anything").status);
        // The filter lets this path through, so the answer is the endpoint's own text for missing
        // credentials, not a 403.
        assertEquals("error authenticating", get("/ics/v3/authenticate").body.trim());
    }

    @Test
    public void apiDocsListTheDemoAuthentication() throws Exception {
        assertTrue(get("/api-docs").body.contains("/api-docs/demo/authenticate"));
        // The listing must hold the path template with both path variables.
        assertTrue(get("/api-docs/demo/authenticate").body.contains("/demo/authenticate/user/{username}/{password}"));
    }
}
