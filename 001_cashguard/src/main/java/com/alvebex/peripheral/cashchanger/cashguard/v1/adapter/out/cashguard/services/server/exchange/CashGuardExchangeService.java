/*
 * Handles exchange and cancel-exchange requests for the current session. From the state machine
 * and the inserted amount it decides whether to enable pay-in, ask for cash, perform the change or
 * undo pay-in. Device work goes to ExchangeService, whose step objects call the SDK. Both entry
 * points reject a wrong session or a busy device first, then record the request, pause so device
 * notifications can update session state, and record the final response with the correlation id. A
 * session flag marks pay-in that this flow switched on, so only that pay-in is switched off later.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.exchange;

import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.CashGuardService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToCancelExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToCancelExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingExchanges;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine.CashChangerStateMachine;

import org.slf4j.Logger;

public class CashGuardExchangeService implements ForManagingExchanges, CashGuardService {

  private final CashGuardStateRegistry stateRegistry;
  private final ExchangeService exchangeService;
  /**
   * Only read here, to ask whether pay-in is enabled or disabled; this class never drives its
   * transitions.
   */
  private final CashChangerStateMachine stateMachine;
  private final TranslationService translationService;

  public CashGuardExchangeService(
      CashGuardStateRegistry stateRegistry,
      ExchangeService exchangeService,
      CashChangerStateMachine stateMachine,
      TranslationService translationService) {

    this.stateRegistry = stateRegistry;
    this.exchangeService = exchangeService;
    this.stateMachine = stateMachine;
    this.translationService = translationService;
  }

  @Override
  public AttemptToExchangeResponse exchange(AttemptToExchange attemptToExchange) {
    // Early rejections return before the request is stored, so they leave the session's active
    // request and response as they were.
    if (isWrongSession()) {
      return generateExchangeResponse(ResultCode.ERROR);
    }
    if (isDeviceBusy()) {
      return generateExchangeResponse(ResultCode.BUSY);
    }
    getState().setActiveRequest(attemptToExchange);
    // OK is only the default; it is returned unchanged when the state machine reports pay-in as
    // neither enabled nor disabled.
    var attemptToExchangeResponse = generateExchangeResponse(ResultCode.OK);
    // The pause comes before reading pay-in state and the inserted amount so notifications the
    // device has already sent are reflected; reading first could act on a stale amount.
    awaitNotificationsToArrive(SdkService.DEFAULT_AWAIT_OPERATION, LOG);
    // With pay-in on and, say, 500 inserted, the change runs and its reply becomes the answer; the
    // later disable reply is discarded.
    if (stateMachine.isPayInEnabled() && getState().getAmountInserted().get() > 0) {
      // cash has been inserted, perform the exchange
      attemptToExchangeResponse = exchangeService.exchange(attemptToExchange);
      if (getState().getIsPayInEnabledFromExchangeFlow()) {
        // pay-in was enabled by the exchange flow, so disable it again
        getState().setIsPayInEnabledFromExchangeFlow(false);
        exchangeService.disablePayIn(attemptToExchange);
      }
    } else if (stateMachine.isPayInEnabled() && getState().getAmountInserted().get() == 0) {
      // Pay-in is already on but nothing is inserted, so the caller is asked for cash and the
      // device is not touched.
      attemptToExchangeResponse = generateExchangeResponse(ResultCode.INSERT_CASH);
    } else if (stateMachine.isPayInDisabled()) {
      // pay-in is disabled, enable it and ask for cash to be inserted
      attemptToExchangeResponse = exchangeService.enablePayIn(attemptToExchange);
      // If enabling fails, its ERROR reply is returned and the flag stays false, so a later cancel
      // will not try to disable. On success, a first call gives INSERT_CASH; a second call after
      // cash arrives performs the change and then disables pay-in.
      if (attemptToExchangeResponse.resultCode() == ResultCode.OK) {
        attemptToExchangeResponse = generateExchangeResponse(ResultCode.INSERT_CASH);
        getState().setIsPayInEnabledFromExchangeFlow(true);
      }
    }
    getState().setActiveResponse(attemptToExchangeResponse, CorrelationId.getScopedValue());
    return attemptToExchangeResponse;
  }

  @Override
  public AttemptToCancelExchangeResponse cancelExchange(
      AttemptToCancelExchange attemptToCancelExchange) {
    if (isWrongSession()) {
      return generateCancelExchangeResponse(ResultCode.ERROR);
    }
    if (isDeviceBusy()) {
      return generateCancelExchangeResponse(ResultCode.BUSY);
    }
    getState().setActiveRequest(attemptToCancelExchange);
    var attemptToCancelExchangeResponse = generateCancelExchangeResponse(ResultCode.OK);
    // With the flag false the reply stays OK and the device is left as it is, even if pay-in was
    // switched on by some other flow.
    if (getState().getIsPayInEnabledFromExchangeFlow()) {
      awaitNotificationsToArrive(SdkService.DEFAULT_AWAIT_OPERATION, LOG);
      // The cancel variant returns any inserted amount before disabling and turns any Exception
      // into an ERROR reply, so the line below still runs when the device fails.
      attemptToCancelExchangeResponse = exchangeService.disablePayIn(attemptToCancelExchange);
      getState().setIsPayInEnabledFromExchangeFlow(false);
    }
    getState().setActiveResponse(attemptToCancelExchangeResponse, CorrelationId.getScopedValue());
    return attemptToCancelExchangeResponse;
  }

  /**
   * Generates a response message with the given result code.
   *
   * @param resultCode the result code
   * @return the generated response
   */
  private AttemptToExchangeResponse generateExchangeResponse(ResultCode resultCode) {
    // Identity fields come from the scoped-value accessors, not from the request object, and the
    // text is looked up from the result code.
    return new AttemptToExchangeResponse(
        CountryCode.getScopedValue(),
        BusinessUnitId.getScopedValue(),
        WorkstationId.getScopedValue(),
        SessionId.getScopedValue(),
        resultCode,
        getResultText(resultCode));
  }

  /**
   * Generates a response message with the given result code.
   *
   * @param resultCode the result code
   * @return the generated response
   */
  private AttemptToCancelExchangeResponse generateCancelExchangeResponse(ResultCode resultCode) {
    return new AttemptToCancelExchangeResponse(
        CountryCode.getScopedValue(),
        BusinessUnitId.getScopedValue(),
        WorkstationId.getScopedValue(),
        SessionId.getScopedValue(),
        resultCode,
        getResultText(resultCode));
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return stateRegistry;
  }

  @Override
  public TranslationService getTranslationService() {
    return this.translationService;
  }

  /**
   * Waits for a while to allow notification messages to arrive before continuing.
   *
   * @param sleepTime the time to sleep before continuing
   * @param log the logger to use
   */
  private void awaitNotificationsToArrive(Long sleepTime, Logger log) {
    try {
      Thread.sleep(sleepTime);
    } catch (InterruptedException e) {
      // Restore interrupted state...
      Thread.currentThread().interrupt();
      log.warn("Thread was interrupted while waiting", e);
    }
  }
}
