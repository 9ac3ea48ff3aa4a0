/*
 * Holds a URL and whether it is accessible; both are set only in the constructor and have no
 * setters.
 */
package com.gartebex.bsi.bean;

public class SiteAccessItem {
    private String url;
    private boolean accessible;

    public SiteAccessItem(String url, boolean accessible) {
        this.url = url;
        this.accessible = accessible;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAccessible() {
        return accessible;
    }
}
