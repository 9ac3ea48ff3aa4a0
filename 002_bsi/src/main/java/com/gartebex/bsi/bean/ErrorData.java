package com.gartebex.bsi.bean;

/**
 * An error response, answered as {"error": message}.
 */
public class ErrorData {
    private String error;

    public ErrorData(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
