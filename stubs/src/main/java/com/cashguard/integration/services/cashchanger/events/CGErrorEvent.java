/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.events;

import java.util.EventObject;

public class CGErrorEvent extends EventObject {
  private final int errorCode;

  public CGErrorEvent(Object source, int errorCode) {
    super(source);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  @Override
  public String toString() {
    return "CGErrorEvent[errorCode=" + errorCode + "]";
  }
}
