/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions;

public class UnknownMessageTypeException extends RuntimeException {
  public UnknownMessageTypeException(String errorMessage) {
    super(errorMessage);
  }
}
