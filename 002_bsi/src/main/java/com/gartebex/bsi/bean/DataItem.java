package com.gartebex.bsi.bean;

/**
 * One named item of a JSON response.
 */
public class DataItem {
    private String name;
    private Object value;

    public DataItem(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
