/*
 * Stand-in for the CashGuard SDK (not available here): a denomination reached a fill level.
 */
package com.cashguard.integration.services.cashchanger.events;

import java.util.EventObject;

public class CGLevelWarningEvent extends EventObject {
  private final long denomination;
  private final int warningType;
  private final int numberOf;

  public CGLevelWarningEvent(Object source, long denomination, int warningType, int numberOf) {
    super(source);
    this.denomination = denomination;
    this.warningType = warningType;
    this.numberOf = numberOf;
  }

  public long getDenomination() {
    return denomination;
  }

  public int getWarningType() {
    return warningType;
  }

  public int getNumberOf() {
    return numberOf;
  }

  @Override
  public String toString() {
    return "CGLevelWarningEvent[denomination=" + denomination + ", warningType=" + warningType
        + ", numberOf=" + numberOf + "]";
  }
}
