/*
 * Checked exception that takes only a message and has no cause constructor.
 */
package com.gartebex.bsi.rest;

public class BSIException extends Exception {
    private static final long serialVersionUID = -8821921163079893469L;

    public BSIException(String message) {
        super(message);
    }

}
