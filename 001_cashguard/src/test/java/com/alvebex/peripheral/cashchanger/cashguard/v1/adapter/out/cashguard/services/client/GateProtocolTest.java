/*
 * Drives the state and payment gates against scripted SDK doubles and one shared session registry.
 * Each request runs in a scope whose correlation id identifies it. A first call starts the device
 * work and answers IN_PROGRESS. Repeating the same id polls until a final code appears. A
 * different id arriving while work runs gets BUSY. Sessions must be opened in the registry before
 * the gates will serve them.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static com.alvebex.peripheral.cashchanger.cashguard.v1.TestDoubles.inScope;

import com.alvebex.peripheral.cashchanger.cashguard.v1.TestDoubles;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToAcceptPaidIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToEnablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToEnablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.DomainResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardSessionListener;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationServiceImpl;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

/**
 * The gates' protocol: a new request is answered IN_PROGRESS, its repeat gets the stored result,
 * another request meanwhile is BUSY, and a request for an unknown session gets ERROR.
 */
class GateProtocolTest {
  /**
   * One registry per test instance, with a listener that ignores every notification, so state
   * never leaks between tests.
   */
  private final CashGuardStateRegistry registry =
      new CashGuardStateRegistry(
          new ConcurrentHashMap<>(),
          new CashGuardSessionListener() {
            @Override
            public void onStateChanged() {}

            @Override
            public void onSessionEnded() {}
          });
  private final TranslationServiceImpl translations = new TranslationServiceImpl();

  /**
   * Locale and currency are set because the gates format their result texts with them, for example
   * "7.0 SEK missing".
   */
  private void openSession() {
    var state = registry.getState(SessionId.of("S1"), true);
    state.setLocale(new AtomicReference<>(Locale.ENGLISH));
    state.setCurrency(new AtomicReference<>(Currency.getInstance("SEK")));
  }

  /** Repeats the request until its result is final. */
  private static DomainResponse finalResult(Callable<DomainResponse> repeat) throws Exception {
    // Up to 50 polls 100 ms apart, so a result has about five seconds to become final before the
    // test fails.
    for (int i = 0; i < 50; i++) {
      var response = repeat.call();
      if (response.getResultCode().isFinal()) {
        return response;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("still in progress");
  }

  @Test
  void unknownSessionIsAnsweredWithError() throws Exception {
    var gate =
        new CashGuardStateService(
            registry,
            new EnablePayInService(TestDoubles.sdk(Map.of()), registry, translations),
            translations);
    // No session was opened, so any session id is unknown here.
    var response = inScope("c1", "unknown", () -> gate.enablePayIn(new AttemptToEnablePayIn()));
    assertEquals(ResultCode.ERROR, response.resultCode());
    assertEquals("The request's session does not match the open session", response.resultText());
  }

  @Test
  void repeatGetsTheResultAndAnotherRequestMeanwhileIsBusy() throws Exception {
    openSession();
    // The latch holds the scripted enablePayin open, keeping the first request in progress while
    // the others arrive.
    var device = new CountDownLatch(1);
    var sdk =
        TestDoubles.sdk(
            Map.of(
                "enablePayin",
                () -> {
                  device.await();
                  return null;
                }));
    var gate =
        new CashGuardStateService(
            registry, new EnablePayInService(sdk, registry, translations), translations);

    var first = inScope("c1", "S1", () -> gate.enablePayIn(new AttemptToEnablePayIn()));
    assertEquals(ResultCode.IN_PROGRESS, first.resultCode());
    // A new correlation id while c1 is still running is refused with BUSY rather than queued.
    var other = inScope("c2", "S1", () -> gate.enablePayIn(new AttemptToEnablePayIn()));
    assertEquals(ResultCode.BUSY, other.resultCode());
    // The same correlation id is recognised as a repeat and reports progress instead of being
    // refused.
    var repeat = inScope("c1", "S1", () -> gate.enablePayIn(new AttemptToEnablePayIn()));
    assertEquals(ResultCode.IN_PROGRESS, repeat.resultCode());

    device.countDown();
    // Once the device call returns, polling c1 reaches OK.
    var done = finalResult(() -> inScope("c1", "S1", () -> gate.enablePayIn(new AttemptToEnablePayIn())));
    assertEquals(ResultCode.OK, done.getResultCode());
  }

  @Test
  void acceptPaidInIsDeclinedWhenTheChangerCannotPayBack() throws Exception {
    openSession();
    // 1000 cents inserted; the scripted dispense returns 700, which the gate reports as missing:
    // 700 cents at two SEK fraction digits is 7.0 SEK.
    registry.getState(SessionId.of("S1")).setAmountInserted(new AtomicInteger(1000));
    var sdk = TestDoubles.sdk(Map.of("dispense", () -> 700));
    var gate =
        new CashGuardPaymentService(
            registry, new ManageCashService(sdk, registry, translations), translations);
    var request = new AttemptToAcceptPaidIn(1000, 1000, "tx-1");

    var response =
        (AttemptToPayInResponse)
            finalResult(() -> inScope("c1", "S1", () -> gate.acceptPaidIn(request)));
    // The inserted amount is still reported as 1000, since a declined acceptance keeps the cash.
    assertEquals(ResultCode.DECLINED, response.resultCode());
    assertEquals(1000, response.amountInserted());
    assertEquals("Not enough cash to pay back: 7.0 SEK missing", response.resultText());
  }

  @Test
  void aRepeatAfterAnotherRequestGetsItsOwnResult() throws Exception {
    openSession();
    // An SDK with nothing scripted: every call succeeds, and dispense reports 0 missing.
    var sdk = TestDoubles.sdk(Map.of());
    var payIn =
        new CashGuardStateService(
            registry, new EnablePayInService(sdk, registry, translations), translations);
    var payment =
        new CashGuardPaymentService(
            registry, new ManageCashService(sdk, registry, translations), translations);
    finalResult(() -> inScope("c1", "S1", () -> payIn.enablePayIn(new AttemptToEnablePayIn())));
    // c2 runs to completion between c1's result and c1's repeat.
    finalResult(
        () -> inScope("c2", "S1", () -> payment.payout(new AttemptToPayOut(500, "tx-2", false))));

    // c1's repeat still gets its own OK, so a later request's result does not replace an earlier
    // one's.
    AttemptToEnablePayInResponse repeat =
        inScope("c1", "S1", () -> payIn.enablePayIn(new AttemptToEnablePayIn()));
    assertEquals(ResultCode.OK, repeat.resultCode());
  }

  @Test
  void aPayOutHandsBackTheInsertedCashSoTheNextPayInHasNone() throws Exception {
    openSession();
    // The pay-out below has to hand back these 1000 cents.
    registry.getState(SessionId.of("S1")).setAmountInserted(new AtomicInteger(1000));
    var gate =
        new CashGuardPaymentService(
            registry,
            new ManageCashService(TestDoubles.sdk(Map.of()), registry, translations),
            translations);
    finalResult(
        () -> inScope("c1", "S1", () -> gate.payout(new AttemptToPayOut(500, "tx-1", false))));

    var request = new AttemptToAcceptPaidIn(1000, 1000, "tx-2");
    var payIn = finalResult(() -> inScope("c2", "S1", () -> gate.acceptPaidIn(request)));
    // After the pay-out the session no longer holds the 1000 cents this acceptance claims, so it
    // fails with ERROR.
    assertEquals(ResultCode.ERROR, payIn.getResultCode());
  }
}
