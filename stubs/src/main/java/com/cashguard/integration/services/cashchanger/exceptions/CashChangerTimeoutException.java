/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerTimeoutException extends CashChangerException {

  public CashChangerTimeoutException(String message, int errorCode) {
    super(message, errorCode);
  }
}
