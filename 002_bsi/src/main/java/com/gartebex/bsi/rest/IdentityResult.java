/*
 * Holds five string fields, each read and written through its own getter and setter with no checks
 * or conversion, so a field that is never set stays null.
 */
package com.gartebex.bsi.rest;

/**
 * The identity data and ICS session id answered by the demo service.
 */
public class IdentityResult {
    /**
     * The session id sits beside the identity fields, but nothing in this class links it to id;
     * any value, null included, is stored as given.
     */
    private String icsSessionId;
    private String id;
    private String emailAddress;
    private String forename;
    private String familyName;

    public String getIcsSessionId() {
        return icsSessionId;
    }

    public void setIcsSessionId(String icsSessionId) {
        this.icsSessionId = icsSessionId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }
}
