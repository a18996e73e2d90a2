/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerPayoutLimitException extends CashChangerException {

  public CashChangerPayoutLimitException(String message, int errorCode) {
    super(message, errorCode);
  }
}
