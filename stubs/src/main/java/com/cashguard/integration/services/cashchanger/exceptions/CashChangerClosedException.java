/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerClosedException extends CashChangerException {

  public CashChangerClosedException(String message, int errorCode) {
    super(message, errorCode);
  }
}
