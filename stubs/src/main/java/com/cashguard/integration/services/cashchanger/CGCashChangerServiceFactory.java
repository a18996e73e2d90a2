/*
 * Stand-in for the CashGuard SDK (not available here): hands out the one in-memory cash changer.
 * The customer's side of the machine is typed on standard input (see InMemoryCashChanger).
 */
package com.cashguard.integration.services.cashchanger;

public final class CGCashChangerServiceFactory {
  private static InMemoryCashChanger instance;

  private CGCashChangerServiceFactory() {}

  public static synchronized ICGCashChangerService getInstance() {
    if (instance == null) {
      instance = new InMemoryCashChanger();
      instance.readCustomerActions(System.in);
    }
    return instance;
  }
}
