/*
 * Checked exception with only a message, thrown when an account id has no enabled identity.
 */
package com.gartebex.bsi.restapi.exception;

public class RestAPIResourceNotFoundException extends Exception {
  public RestAPIResourceNotFoundException(String s) {
    super(s);
  }
  
}
