/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.accesscode.service;

public enum AccessCodeRedemptionResultStatus {
    OK_NOT_SPENT, OK_SPENT, ERROR_CODE_EXPIRED, ERROR_CODE_INVALID, ERROR_CODE_INACTIVE, ERROR_CODE_MAX_USAGE,
    ERROR_CODE_REDEEMED, ERROR_FORMAT_INVALID, ERROR_ICS_SESSION_INVALID, ERROR_NO_INDIVIDUAL, ERROR_SERVER
}
