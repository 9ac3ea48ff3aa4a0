/*
 * Tests the ICS v3 password reminder by catching the mail it sends. A GreenMail SMTP server is
 * started once for the class on localhost port 25, the host the webapp mails to, and is stopped
 * after all tests. The test requests a reminder, waits for the mail, reads the new password from
 * its body and signs in with it.
 */
package com.gartebex.bsi.service;

import static com.gartebex.bsi.test.Identities.createIndividual;
import static com.gartebex.bsi.test.WebappClient.encode;
import static com.gartebex.bsi.test.WebappClient.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartebex.bsi.test.WebappClient.Answer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /ics/v3/forgotPassword: the webapp mails the new password to its SMTP host (localhost, port 25), where
 * GreenMail receives it.
 */
public class PasswordReminderIT {
    /**
     * Shared by all tests of the class; it is created in startMailServer, so it must start before
     * any test needs a mail.
     */
    private static GreenMail mailServer;

    @BeforeClass
    public static void startMailServer() {
        mailServer = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
        mailServer.start();
    }

    @AfterClass
    public static void stopMailServer() {
        mailServer.stop();
    }

    @Test
    public void reminderMailsANewPasswordThatSignsIn() throws Exception {
        String email = createIndividual("reminder");
        // The username is sent upper-cased, yet the reminder is still found and sent, so the
        // lookup ignores case.
        Answer answer = get("/ics/v3/forgotPassword?username=" + encode(email.toUpperCase()));
        assertEquals(200, answer.status);
        assertEquals("email sent", answer.body.trim());

        // Waits up to 5000 ms for at least one mail, so the test does not depend on how fast the
        // webapp sends it.
        assertTrue(mailServer.waitForIncomingEmail(5000, 1));
        MimeMessage mail = mailServer.getReceivedMessagesForDomain(email)[0];
        assertEquals("Your password reminder from BMJ Group", mail.getSubject());
        // The new password is read from the body as eight word characters after "Password: ".
        Matcher password = Pattern.compile("Password: (\\w{8})").matcher(GreenMailUtil.getBody(mail));
        assertTrue(password.find());

        // Signing in with the mailed password and the original e-mail proves that the reminder
        // replaced the password.
        assertEquals(200, get("/ics/v3/authenticate?username=" + encode(email) + "&password=" + password.group(1)).status);
    }

    @Test
    public void unknownOrMissingUsernameIsRefused() throws Exception {
        // An address with no identity answers 404, and no username at all answers "missing
        // parameters".
        Answer unknown = get("/ics/v3/forgotPassword?username=nobody@example.org");
        assertEquals(404, unknown.status);
        assertEquals("no identity found with that email address", unknown.body.trim());
        assertEquals("missing parameters", get("/ics/v3/forgotPassword").body.trim());
    }
}
