/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.model;

/** The values of an identity's type property. */
public enum IdentityType {
    INDIVIDUAL("individual"), ORGANISATION("organisation"), GROUPING("grouping");

    private final String value;

    IdentityType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static IdentityType lookup(String value) {
        for (IdentityType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
