// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.schema;

/**
 * The schema check could not be run.
 */
public class ValidationException extends Exception {

  public ValidationException(String message) {
    super(message);
  }
}
