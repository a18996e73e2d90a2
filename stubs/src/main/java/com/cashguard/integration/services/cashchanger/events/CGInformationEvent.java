/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.events;

import java.util.EventObject;

public class CGInformationEvent extends EventObject {
  public CGInformationEvent(Object source) {
    super(source);
  }
}
