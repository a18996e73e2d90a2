/*
 * Tests DefaultCashDrawerService and CashDrawerReal directly, without gRPC. Device behaviour is
 * scripted with CashDrawerMock subclasses and a reflection proxy. Each test builds its own drawer
 * and config, and the one test that sets a system property clears it in a finally block.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.peripheral.javapos.PeripheralException;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import jpos.CashDrawerControl114;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import org.junit.jupiter.api.Test;

/** The drawer's close time, cap-status and always-successful settings, and its reconnect. */
class CashDrawerRulesTest {

  @Test
  void closeTimeIsTakenWhenTheDrawerReportsClosed() {
    // The close time starts at EPOCH. Here status 1 leaves it unchanged, and only status 0 sets it
    // to the current time.
    var service = new DefaultCashDrawerService(new CashDrawerMock(), config(true, false));
    assertEquals(Instant.EPOCH, service.getLastDrawerCloseTime());
    service.statusUpdateOccurred(new StatusUpdateEvent(this, 1));
    assertEquals(Instant.EPOCH, service.getLastDrawerCloseTime());
    Instant before = Instant.now();
    service.statusUpdateOccurred(new StatusUpdateEvent(this, 0));
    assertFalse(service.getLastDrawerCloseTime().isBefore(before));
  }

  @Test
  void capStatusIsFalseWithoutAskingWhenSupportIsOff() throws JposException {
    var asked = new AtomicInteger();
    // A dynamic proxy stands in for the JavaPOS control, counts getCapStatus calls and answers
    // true to them; every other method returns null.
    var control =
        (CashDrawerControl114)
            Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {CashDrawerControl114.class},
                (proxy, method, args) -> {
                  if (method.getName().equals("getCapStatus")) {
                    asked.incrementAndGet();
                    return true;
                  }
                  return null;
                });
    // With support switched off, CashDrawerReal answers false without calling the control, leaving
    // the count at 0. After the property is cleared, a new instance asks, and the proxy's true
    // comes back with the count at 1.
    System.setProperty("drawer.isCapStatusSupport", "false");
    try {
      assertFalse(new CashDrawerReal(control).getCapStatus());
      assertEquals(0, asked.get());
    } finally {
      System.clearProperty("drawer.isCapStatusSupport");
    }
    assertTrue(new CashDrawerReal(control).getCapStatus());
    assertEquals(1, asked.get());
  }

  @Test
  void failedOpenCountsAsSuccessOnlyWhenConfigured() {
    var jammed =
        new CashDrawerMock() {
          @Override
          public void openDrawer() throws JposException {
            throw new JposException(111, "jammed");
          }
        };
    // With alwaysSuccessful on, the thrown JposException is absorbed and openDrawer returns
    // normally. With it off, the exception is wrapped in a PeripheralException that keeps the
    // original as its cause.
    new DefaultCashDrawerService(jammed, config(true, true)).openDrawer();
    var strict = new DefaultCashDrawerService(jammed, config(true, false));
    var e = assertThrows(PeripheralException.class, strict::openDrawer);
    assertEquals("jammed", e.getCause().getMessage());
  }

  @Test
  void aClaimThatFailsStillClosesTheDrawerSoTheNextCallConnects() throws JposException {
    var heldElsewhere = new AtomicBoolean(true);
    var open = new AtomicBoolean();
    // This mock refuses a second open until close runs, refuses claim while heldElsewhere is true,
    // and refuses enable unless the device is claimed.
    var drawer =
        new CashDrawerMock() {
          @Override
          public void open(String name) throws JposException {
            if (!open.compareAndSet(false, true)) {
              throw new JposException(106, "already open");
            }
          }

          @Override
          public void close() {
            open.set(false);
          }

          @Override
          public void claim(int timeout) throws JposException {
            if (heldElsewhere.get()) {
              throw new JposException(112, "claimed by another application");
            }
            super.claim(timeout);
          }

          @Override
          public void setDeviceEnabled(boolean enable) throws JposException {
            if (!getClaimed()) {
              throw new JposException(103, "not claimed");
            }
            super.setDeviceEnabled(enable);
          }
        };
    var service = new DefaultCashDrawerService(drawer, config(true, false));
    // Open succeeds and claim then fails. The service has to close the device again, or the retry
    // below would fail on open with "already open".
    assertThrows(PeripheralException.class, service::openDrawer);

    heldElsewhere.set(false);
    // With claim now allowed, open, claim and enable all pass, and the drawer reports itself
    // opened.
    service.openDrawer();
    assertTrue(drawer.getDrawerOpened());
  }

  /**
   * Only the cap-status and always-successful flags vary between tests; the name and number are
   * the same for all of them.
   */
  private static CashDrawerConfig config(boolean capStatus, boolean alwaysSuccessful) {
    return new CashDrawerConfig("mock", 0, capStatus, alwaysSuccessful);
  }
}
