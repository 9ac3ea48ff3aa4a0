/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.accesscode.model;

import com.gartebex.ics.accesscode.service.AccessCodeRedemptionResultStatus;

public class AccessCodeRedemptionResult {
    private final AccessCodeRedemptionResultStatus redemptionResultStatus;
    private final AccessCode accessCode;

    public AccessCodeRedemptionResult(AccessCodeRedemptionResultStatus redemptionResultStatus, AccessCode accessCode) {
        this.redemptionResultStatus = redemptionResultStatus;
        this.accessCode = accessCode;
    }

    public AccessCodeRedemptionResultStatus getRedemptionResultStatus() {
        return redemptionResultStatus;
    }

    public AccessCode getAccessCode() {
        return accessCode;
    }
}
