/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.events;

import java.util.EventObject;

public class CGStatusEvent extends EventObject {
  private final long amount;

  public CGStatusEvent(Object source, long amount) {
    super(source);
    this.amount = amount;
  }

  public long getAmount() {
    return amount;
  }

  @Override
  public String toString() {
    return "CGStatusEvent[amount=" + amount + "]";
  }
}
