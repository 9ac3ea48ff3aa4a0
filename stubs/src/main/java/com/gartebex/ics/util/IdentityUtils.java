/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.util;

import com.gartebex.ics.model.Authentication;
import com.gartebex.ics.model.Identity;

import java.util.Map;

public final class IdentityUtils {
    private IdentityUtils() {
    }

    /** Lower-cases the usernames and the emailAddress properties. */
    public static void lowerCaseIndividualUsernameAndEmail(Identity identity) {
        for (Authentication authentication : identity.getAuthentications()) {
            if (authentication.getUsername() != null) {
                authentication.setUsername(authentication.getUsername().toLowerCase());
            }
        }
        for (Map.Entry<String, String> property : identity.getProperties().entrySet()) {
            if (property.getKey().startsWith("emailAddress") && property.getValue() != null) {
                property.setValue(property.getValue().toLowerCase());
            }
        }
    }
}
