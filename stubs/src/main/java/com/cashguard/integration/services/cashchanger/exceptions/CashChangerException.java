/*
 * Stand-in for the CashGuard SDK (not available here): a failed cash changer operation.
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerException extends Exception {
  private final int errorCode;

  public CashChangerException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
