/*
 * Stand-in for the CashGuard SDK (not available here).
 */
package com.cashguard.integration.services.cashchanger.events;

public interface ICGInformationListener {

  void informationOccured(CGInformationEvent event);
}
