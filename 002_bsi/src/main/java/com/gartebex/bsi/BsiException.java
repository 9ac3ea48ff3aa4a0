/*
 * Checked exception whose four constructors accept a message, a cause, both, or nothing, and pass
 * them unchanged to Exception.
 */
package com.gartebex.bsi;

// Checked application exception
public class BsiException extends Exception {
    private static final long serialVersionUID = 1L;

    // default constructor
    public BsiException() {
        
    }

    // constructor
    public BsiException(String message, Throwable cause) {
        super(message, cause);
    }

    // constructor
    public BsiException(String message) {
        super(message);
    }

    // constructor
    public BsiException(Throwable cause) {
        super(cause);
    }
}
