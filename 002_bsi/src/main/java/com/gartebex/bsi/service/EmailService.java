/*
 * Renders Velocity templates into strings and sends HTML mail through Commons Email. All settings
 * come through setters, which must be called before either method is used. Each render builds and
 * initialises a new VelocityEngine from the template root, the log path and any extra properties.
 * The rendered string is suited to be the message argument of sendHtmlMail, though neither method
 * calls the other.
 */
package com.gartebex.bsi.service;

import com.gartebex.bsi.BsiException;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class EmailService {

    private static final Logger LOG = Logger.getLogger(EmailService.class);

    private String smtpServer;
    private String fromAddress;
    private String velocityRootPath;
    private String velocityLogPath;
    /**
     * These entries are put after the defaults, so a matching key replaces resource.loader, the
     * loader path or runtime.log.
     */
    private Map<String, String> extraVelocityProperties = null;


    /**
     * The template name is resolved against velocityRootPath, and each entry of params becomes a
     * context variable under its key. Any failure, including a null params map, is wrapped in a
     * BsiException.
     */
    public String buildMessageFromTemplate(String templateName, Map<String, String> params) throws BsiException {
        try {

            Properties p = new Properties();
            p.put("resource.loader", "file");
            p.put("file.resource.loader.path", velocityRootPath);
            p.put("runtime.log", velocityLogPath);

            if (extraVelocityProperties != null) {
                for (String pName : extraVelocityProperties.keySet()) {
                    p.put(pName, extraVelocityProperties.get(pName));
                }
            }

            VelocityEngine ve = new VelocityEngine();
            ve.init(p);
            VelocityContext context = new VelocityContext();
            for (String paramName : params.keySet()) {
                context.put(paramName, params.get(paramName));
            }
            StringWriter writer = new StringWriter();
            // A missing template is only logged here. getTemplate then throws, and the catch turns
            // that into a BsiException, so this log line is what records the template name.
            if (!ve.resourceExists(templateName)) {
                LOG.error("Template " + templateName + " not found.");
            }
            Template t = ve.getTemplate(templateName);
            t.merge(context, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new BsiException("Failed to build message from template.", e);
        }
    }

    /**
     * Sends to one recipient with the UTF-8 charset. An EmailException becomes an unchecked
     * RuntimeException, so callers are not forced to handle it.
     */
    public void sendHtmlMail(String to, String subject, String message) {
        HtmlEmail email = new HtmlEmail();
        email.setHostName(smtpServer);
        try {
            email.addTo(to);
            email.setFrom(fromAddress);
            email.setSubject(subject);
            email.setCharset("UTF-8");
            email.setHtmlMsg(message);
            email.send();
        } catch (EmailException ee) {
                throw new RuntimeException("Error sending email...", ee);
        }
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setVelocityRootPath(String velocityRootPath) {
        this.velocityRootPath = velocityRootPath;
    }

    public void setVelocityLogPath(String velocityLogPath) {
        this.velocityLogPath = velocityLogPath;
    }

    public void setExtraVelocityProperties(final Map<String, String> extraVelocityProperties) {
        this.extraVelocityProperties = extraVelocityProperties;
    }
}
