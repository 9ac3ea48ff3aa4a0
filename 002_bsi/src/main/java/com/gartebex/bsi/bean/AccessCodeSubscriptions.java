/*
 * Mutable bean that groups an access code, whether it is spent, the owning organisation's name and
 * id, and the product subscriptions tied to that code.
 */
package com.gartebex.bsi.bean;

import java.util.ArrayList;
import java.util.List;

public class AccessCodeSubscriptions {
    private String accessCode;
    private boolean spent;
    /**
     * Starts as an empty list, so getProducts returns a list unless setProducts was given null.
     * The getter hands out this list itself, so callers can add entries to it directly.
     */
    private List<SimpleProductSubscription> products = new ArrayList<SimpleProductSubscription>();
    private String organisation;
    private String organisationId;
    public String getAccessCode() {
        return accessCode;
    }
    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }
    public boolean isSpent() {
        return spent;
    }
    public void setSpent(boolean spent) {
        this.spent = spent;
    }
    public List<SimpleProductSubscription> getProducts() {
        return products;
    }
    public void setProducts(List<SimpleProductSubscription> products) {
        this.products = products;
    }
    public String getOrganisation() {
        return organisation;
    }
    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }
    public String getOrganisationId() {
        return organisationId;
    }
    public void setOrganisationId(String organisationId) {
        this.organisationId = organisationId;
    }
}
