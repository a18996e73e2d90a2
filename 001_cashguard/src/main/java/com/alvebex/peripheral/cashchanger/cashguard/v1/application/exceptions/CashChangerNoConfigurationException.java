/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions;

public class CashChangerNoConfigurationException extends Exception {
  public CashChangerNoConfigurationException(String errorMessage) {
    super(errorMessage);
  }
}
