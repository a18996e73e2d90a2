/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerBusyException extends CashChangerException {

  public CashChangerBusyException(String message, int errorCode) {
    super(message, errorCode);
  }
}
