// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.error;

/**
 * One problem that the schema check found.
 */
public class Error {
  private final String messageText;

  public Error(String messageText) {
    this.messageText = messageText;
  }

  public String getMessageText() {
    return messageText;
  }
}
