/* Stand-in for the maker's BMA membership check (com.gartebex.extmembership), not the real one: written from BSI's callers. */
package com.gartebex.extmembership.service;

public enum BmaMembershipValidationResult {
    OKAY, NOT_A_MEMBER
}
