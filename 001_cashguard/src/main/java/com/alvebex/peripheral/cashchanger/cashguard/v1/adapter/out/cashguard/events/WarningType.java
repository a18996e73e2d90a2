/*
 * Maps numeric cash-level warning values 1 to 4 to enum constants, with -1 as the fallback.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.events;

public enum WarningType {
  CG_LEVEL_EMPTY(1),
  CG_LEVEL_LOW(2),
  CG_LEVEL_HIGH(3),
  CG_LEVEL_BLOCK(4),
  CG_LEVEL_UNKNOWN(-1);

  private final int value;

  WarningType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Linear scan; any value other than 1 to 4 gives CG_LEVEL_UNKNOWN.
   */
  public static WarningType fromValue(int value) {
    for (WarningType type : WarningType.values()) {
      if (type.value == value) {
        return type;
      }
    }
    return CG_LEVEL_UNKNOWN;
  }
}
