/*
 * Checked exception with only a message, thrown when account input values are invalid.
 */
package com.gartebex.bsi.restapi.exception;

public class RestAPIBadParameterException extends Exception {

  public RestAPIBadParameterException(String s) {
    super(s);
  }

}
