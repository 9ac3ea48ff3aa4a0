/*
 * Mutable bean that links a product label and product id to a jfs product id and rate code.
 * IcsProductList fills one of these for each restApiProduct element it reads.
 */
package com.gartebex.bsi.bean;

public class IcsProduct {
    private String productLabel;
    private String productId;
    private String jfsProductId;
    private String jfsRateCode;
    public String getProductId() {
        return productId;
    }
    public String getJfsProductId() {
        return jfsProductId;
    }
    public String getJfsRateCode() {
        return jfsRateCode;
    }
    public void setProductId(String productId) {
        this.productId = productId;
    }
    public void setJfsProductId(String jfsProductId) {
        this.jfsProductId = jfsProductId;
    }
    public void setJfsRateCode(String jfsRateCode) {
        this.jfsRateCode = jfsRateCode;
    }
    public String getProductLabel() {
        return productLabel;
    }
    public void setProductLabel(String productLabel) {
        this.productLabel = productLabel;
    }
}
