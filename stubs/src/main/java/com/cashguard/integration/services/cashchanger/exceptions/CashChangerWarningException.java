/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerWarningException extends CashChangerException {

  public CashChangerWarningException(String message, int errorCode) {
    super(message, errorCode);
  }
}
