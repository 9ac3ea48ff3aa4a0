/*
 * Shared string constants for request parameter names, response data item names, error message
 * texts and date format patterns. All are public static final, so other classes refer to them by
 * name instead of repeating the literals.
 */
package com.gartebex.bsi;

public class Constants {
    // request parameter names
    public static final String PARAM_ACCESS_CODE = "accessCode";
    public static final String PARAM_BMJ_OPT_IN = "bmjOptIn";
    public static final String PARAM_CHECK_ONLY = "checkOnly";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_DATE = "date";
    public static final String PARAM_DEFINITION = "definition";
    public static final String PARAM_EXPIRY = "expiry";
    public static final String PARAM_ICS_IDENTITY_ID = "icsIdentityId";
    public static final String PARAM_ICS_SESSION_ID = "icsSessionId";
    public static final String PARAM_IP_ADDRESS = "ipAddress";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_PRODUCT_FILTERS = "productFilters";
    public static final String PARAM_REFERRER = "referrer";
    public static final String PARAM_RESOURCE_URI = "resourceUri";
    public static final String PARAM_START = "start";
    public static final String PARAM_USERNAME = "username";

    // response data item names
    public static final String DATA_ITEM_EMAIL_ADDRESS = "emailAddress";
    public static final String DATA_ITEM_FAMILY_NAME = "familyName";
    public static final String DATA_ITEM_FORENAME = "forename";
    /**
     * Holds the same text as PARAM_ICS_SESSION_ID, so a request parameter and a response data item
     * share the key icsSessionId.
     */
    public static final String DATA_ITEM_ICS_SESSION_ID = "icsSessionId";
    public static final String DATA_ITEM_ID = "id";

    // error messages
    public static final String ERROR_CANNOT_FIND_PRODUCT = "Cannot find product";
    public static final String ERROR_DATE_PARSING = "Cannot parse date parameter";
    public static final String ERROR_DATES_PARSING = "Cannot parse date parameters";
    public static final String ERROR_END_DATE_BEFORE_START_DATE = "Expiry date before start date";
    public static final String ERROR_END_DATE_IN_PAST = "Expiry date in past";
    public static final String ERROR_FAILED_TO_AUTHENTICATE = "Failed to authenticate user";
    public static final String ERROR_NO_IDENTITY_FOR_EMAIL = "no identity found with that email address";
    public static final String ERROR_NO_PASSWORD_FOR_EMAIL = "no password found for that email address";
    public static final String ERROR_SEND_MAIL_ERROR = "error sending email";

    // formats
    public static final String FORMAT_DATE_FULL = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Day comes before month here: two-digit day, two-digit month and four-digit year, separated
     * by slashes.
     */
    public static final String FORMAT_DATE_SHORT = "dd/MM/yyyy";
    /**
     * Same fields as FORMAT_DATE_SHORT but year first with hyphens, which matches the date part of
     * FORMAT_DATE_FULL.
     */
    public static final String FORMAT_DATE_SHORT_2 = "yyyy-MM-dd";
}
