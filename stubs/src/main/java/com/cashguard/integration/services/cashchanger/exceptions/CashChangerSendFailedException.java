/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerSendFailedException extends CashChangerException {

  public CashChangerSendFailedException(String message, int errorCode) {
    super(message, errorCode);
  }
}
