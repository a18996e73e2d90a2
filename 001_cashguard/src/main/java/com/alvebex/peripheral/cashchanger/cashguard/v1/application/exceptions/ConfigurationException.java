package com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions;

/** Exception thrown when configuration operations fail. */
public class ConfigurationException extends RuntimeException {

  /**
   * Unchecked, and it keeps the underlying cause, such as the IOException from creating the
   * configuration directory.
   */
  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
