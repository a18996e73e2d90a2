/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.events;

import java.util.EventObject;

public class CGCashSessionEvent extends EventObject {
  public CGCashSessionEvent(Object source) {
    super(source);
  }
}
