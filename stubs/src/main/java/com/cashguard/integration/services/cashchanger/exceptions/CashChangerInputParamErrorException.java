/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.exceptions;

public class CashChangerInputParamErrorException extends CashChangerException {

  public CashChangerInputParamErrorException(String message, int errorCode) {
    super(message, errorCode);
  }
}
