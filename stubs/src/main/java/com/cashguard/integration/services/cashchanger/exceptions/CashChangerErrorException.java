/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerErrorException extends CashChangerException {

  public CashChangerErrorException(String message, int errorCode) {
    super(message, errorCode);
  }
}
