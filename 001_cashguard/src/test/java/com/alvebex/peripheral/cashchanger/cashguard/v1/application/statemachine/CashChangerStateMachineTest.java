/*
 * Drives the state machine through its guarded SDK view, checking which calls each state allows
 * and how SDK failures pass through. The machine wraps a proxy double, so every permitted call
 * succeeds unless it is scripted to throw.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.peripheral.cashchanger.cashguard.v1.TestDoubles;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Which SDK calls each state allows, and what reaches the caller when the SDK fails. */
class CashChangerStateMachineTest {

  @Test
  void payInNeedsAnOpenSession() throws Exception {
    var machine = new CashChangerStateMachine(TestDoubles.sdk(Map.of()));
    var sdk = machine.getService();
    // Before init, both pay-in and login are refused by the machine itself, without reaching the
    // SDK.
    assertThrows(IllegalStateException.class, sdk::enablePayin);
    assertThrows(IllegalStateException.class, () -> sdk.login("ws1", "42"));

    sdk.init("Type:RS232;Name:COM1", "");
    sdk.login("ws1", "42");
    // A successful login leaves pay-in enabled without a separate enablePayin call.
    assertTrue(machine.isPayInEnabled());
    sdk.disablePayin();
    assertTrue(machine.isPayInDisabled());
    sdk.enablePayin();
    assertTrue(machine.isPayInEnabled());

    sdk.logout();
    // Logout drops back to INITIALIZED, where pay-in calls are refused again.
    assertEquals(MainState.INITIALIZED, machine.getCurrentMainState());
    assertThrows(IllegalStateException.class, sdk::disablePayin);
  }

  @Test
  void sdkExceptionsReachTheCallerAsThemselves() throws Exception {
    var closed = new CashChangerClosedException("closed", 2);
    var machine =
        new CashChangerStateMachine(
            TestDoubles.sdk(
                Map.of(
                    "login", () -> { throw closed; },
                    "regret", () -> { throw closed; })));
    var sdk = machine.getService();
    sdk.init("Type:RS232;Name:COM1", "");
    // The exception is the SDK's own instance, neither wrapped nor replaced.
    assertEquals(closed, assertThrows(CashChangerClosedException.class, () -> sdk.login("w", "c")));
    // A failed login leaves the state where it was.
    assertEquals(MainState.INITIALIZED, machine.getCurrentMainState());
    // regret is passed to the SDK in INITIALIZED; a refusal by the machine would have thrown
    // IllegalStateException instead.
    assertEquals(closed, assertThrows(CashChangerClosedException.class, () -> sdk.regret(1)));
  }
}
