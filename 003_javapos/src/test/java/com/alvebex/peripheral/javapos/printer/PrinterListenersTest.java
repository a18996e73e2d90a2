/*
 * Records the listeners a PrinterMock receives by tracking its add and remove calls in one set,
 * and checks that release leaves the set empty.
 */
package com.alvebex.peripheral.javapos.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;
import org.junit.jupiter.api.Test;

/** Releasing the printer takes back the listeners that opening it added. */
class PrinterListenersTest {

  @Test
  void releaseRemovesTheListenersAddedOnOpen() {
    Set<Object> listeners = new HashSet<>();
    var printer =
        new PrinterMock() {
          @Override
          public void addErrorListener(ErrorListener listener) {
            listeners.add(listener);
          }

          @Override
          public void removeErrorListener(ErrorListener listener) {
            listeners.remove(listener);
          }

          @Override
          public void addStatusUpdateListener(StatusUpdateListener listener) {
            listeners.add(listener);
          }

          @Override
          public void removeStatusUpdateListener(StatusUpdateListener listener) {
            listeners.remove(listener);
          }
        };
    // Building the service alone registers one error listener and one status update listener,
    // hence a size of 2.
    var service = new DefaultPrinterService(printer);
    assertEquals(2, listeners.size());
    // Release must remove the very listeners that were added, because removal from the set matches
    // them by equality.
    service.releaseDevice();
    assertTrue(listeners.isEmpty(), "left behind: " + listeners);
  }
}
