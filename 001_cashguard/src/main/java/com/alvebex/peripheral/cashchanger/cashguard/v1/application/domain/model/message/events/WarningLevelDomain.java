/*
 * Five fill levels a cash level warning can carry, from EMPTY to FULL, plus UNKNOWN.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events;

/** How full the cash changer is for one denomination. */
public enum WarningLevelDomain {
  EMPTY,
  LOW,
  HIGH,
  FULL,
  UNKNOWN
}
