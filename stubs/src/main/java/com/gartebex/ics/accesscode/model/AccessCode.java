/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.accesscode.model;

import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.impl.IdImpl;
import com.gartebex.ics.util.PropertyConverter;

import java.text.ParseException;
import java.util.Date;

/** An access code: it confers its organisation's licences until its expiry, for at most maxUses uses. */
public class AccessCode {
    private String code;
    private String organisationId;
    private String expiry;
    private boolean active;
    private int maxUses;
    private int uses;

    public String getCode() {
        return code;
    }

    public Id getOrganisationId() {
        return new IdImpl(organisationId);
    }

    public Date getExpiryDate() throws ParseException {
        return PropertyConverter.stringToDateTime(expiry);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isUsedUp() {
        return uses >= maxUses;
    }

    public void use() {
        uses++;
    }
}
