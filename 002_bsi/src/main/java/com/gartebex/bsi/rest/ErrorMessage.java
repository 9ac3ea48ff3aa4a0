package com.gartebex.bsi.rest;

/**
 * The error answered by the demo service.
 */
public class ErrorMessage {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
