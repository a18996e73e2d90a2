/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerNotSupportedException extends CashChangerException {

  public CashChangerNotSupportedException(String message, int errorCode) {
    super(message, errorCode);
  }
}
