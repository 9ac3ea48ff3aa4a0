package com.gartebex.bsi.bean;

import com.gartebex.bsi.Constants;
import com.gartebex.ics.model.IdentityType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The subscription that authorises a session to a product: its latest expiry date, the type of the
 * identity that holds it and, for an organisation, its name and id.
 */
public class AuthorizationData {
    private Date expiryDate;
    private IdentityType identityType;
    private String organisationName;
    private String organisationId;

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDateAsString() {
        return new SimpleDateFormat(Constants.FORMAT_DATE_FULL).format(expiryDate);
    }

    public IdentityType getIdentityType() {
        return identityType;
    }

    public void setIdentityType(IdentityType identityType) {
        this.identityType = identityType;
    }

    public String getOrganisationName() {
        return organisationName;
    }

    public void setOrganisationName(String organisationName) {
        this.organisationName = organisationName;
    }

    public String getOrganisationId() {
        return organisationId;
    }

    public void setOrganisationId(String organisationId) {
        this.organisationId = organisationId;
    }
}
