package com.gartebex.bsi.bean;

/**
 * A product (its label) and the date that a subscription to it expires.
 */
public class SimpleProductSubscription {
    private String product;
    private String expiryDate;

    public SimpleProductSubscription(String product, String expiryDate) {
        this.product = product;
        this.expiryDate = expiryDate;
    }
}
