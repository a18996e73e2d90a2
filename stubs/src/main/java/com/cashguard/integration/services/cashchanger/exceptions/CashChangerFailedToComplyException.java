/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerFailedToComplyException extends CashChangerException {

  public CashChangerFailedToComplyException(String message, int errorCode) {
    super(message, errorCode);
  }
}
