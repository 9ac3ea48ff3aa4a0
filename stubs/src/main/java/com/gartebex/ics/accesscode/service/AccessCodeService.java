/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.accesscode.service;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.InMemoryIcsServer;
import com.gartebex.ics.accesscode.model.AccessCode;
import com.gartebex.ics.accesscode.model.AccessCodeRedemptionResult;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.net.InvalidSessionException;

import java.text.ParseException;
import java.util.Date;

import static com.gartebex.ics.accesscode.service.AccessCodeRedemptionResultStatus.*;

/** Checks an access code for the individual of an ICS session, or spends it. */
public class AccessCodeService {
    /** Letters, digits and hyphens, 4 to 32 of them. */
    private static final String CODE_FORMAT = "[A-Za-z0-9-]{4,32}";

    public AccessCodeRedemptionResult redeemAccessCode(String icsSessionId, String code, boolean spend) {
        InMemoryIcsServer server = InMemoryIcsServer.get();
        Identity individual;
        try {
            individual = server.sessionIdentity(icsSessionId, IdentityType.INDIVIDUAL);
        } catch (InvalidSessionException e) {
            return new AccessCodeRedemptionResult(ERROR_ICS_SESSION_INVALID, null);
        }
        if (individual == null) {
            return new AccessCodeRedemptionResult(ERROR_NO_INDIVIDUAL, null);
        }
        if (code == null || !code.matches(CODE_FORMAT)) {
            return new AccessCodeRedemptionResult(ERROR_FORMAT_INVALID, null);
        }
        AccessCode accessCode = server.findAccessCode(code);
        try {
            return new AccessCodeRedemptionResult(redeem(server, accessCode, individual, spend), accessCode);
        } catch (IcsException | ParseException e) {
            return new AccessCodeRedemptionResult(ERROR_SERVER, accessCode);
        }
    }

    private AccessCodeRedemptionResultStatus redeem(InMemoryIcsServer server, AccessCode accessCode,
                                                    Identity individual, boolean spend)
            throws IcsException, ParseException {
        String individualId = individual.getId().getValue();
        if (accessCode == null) {
            return ERROR_CODE_INVALID;
        } else if (!accessCode.isActive()) {
            return ERROR_CODE_INACTIVE;
        } else if (!accessCode.getExpiryDate().after(new Date())) {
            return ERROR_CODE_EXPIRED;
        } else if (server.hasRedeemed(accessCode, individualId)) {
            return ERROR_CODE_REDEEMED;
        } else if (accessCode.isUsedUp()) {
            return ERROR_CODE_MAX_USAGE;
        } else if (!spend) {
            return OK_NOT_SPENT;
        }
        server.redeem(accessCode, individualId);
        return OK_SPENT;
    }
}
