/* Stand-in for the maker's BMA membership check (com.gartebex.extmembership), not the real one: written from BSI's callers. */
package com.gartebex.extmembership.service;

import com.gartebex.ics.InMemoryIcsServer;

/** Checks a BMA membership number against the valid numbers of the ICS stand-in's seed data. */
public class BmaMembershipService {
    public BmaMembershipValidationResult validateBmaMembershipNumber(String membershipNumber) {
        return InMemoryIcsServer.get().isBmaMember(membershipNumber)
                ? BmaMembershipValidationResult.OKAY : BmaMembershipValidationResult.NOT_A_MEMBER;
    }
}
