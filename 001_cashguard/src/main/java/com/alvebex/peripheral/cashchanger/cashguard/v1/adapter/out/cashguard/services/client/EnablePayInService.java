/*
 * Starts and stops cash pay-in for a session without blocking the caller. Each public method reads
 * the session's identifiers and the logging context on the calling thread, then does the device
 * work on a new virtual thread and returns at once. On that thread the SdkService helpers call the
 * device, and the outcome becomes an OK or ERROR response. That response is stored in
 * CashGuardStateRegistry for the session, together with the request's correlation id. Disabling
 * also calls regret when money has been inserted, and clears the session's deposit and dispense
 * counters.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerNotSupportedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToDisablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToEnablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToDisablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToEnablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class EnablePayInService implements SdkService {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final ICGCashChangerService sdk;
  /**
   * Holds the per-session state. It receives every response built here and supplies the inserted
   * amount that decides whether disable calls regret.
   */
  private final CashGuardStateRegistry stateRegistry;
  private final TranslationService translationService;

  public EnablePayInService(
      ICGCashChangerService sdk,
      CashGuardStateRegistry stateRegistry,
      TranslationService translationService) {
    this.sdk = sdk;
    this.stateRegistry = stateRegistry;
    this.translationService = translationService;
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return stateRegistry;
  }

  /**
   * Returns before the device is touched. Callers only see the outcome through the active response
   * stored for the session.
   */
  public void enablePayInMethod(AttemptToEnablePayIn attemptToEnablePayIn) {
    // The identifiers are read here, before the thread starts, so the lambda works with the
    // caller's values rather than reading them again on the new virtual thread.
    BusinessUnitId businessUnitId = BusinessUnitId.getScopedValue();
    SessionId sessionId = SessionId.getScopedValue();
    WorkstationId workstationId = WorkstationId.getScopedValue();
    CountryCode countryCode = CountryCode.getScopedValue();
    CorrelationId correlationId = CorrelationId.getScopedValue();

    // MDC is per thread, so the caller's map is copied now and installed as the first step inside
    // the virtual thread. Without it, the log lines written there would lack the caller's context
    // keys.
    var contextMap = MDC.getCopyOfContextMap();
    Thread.ofVirtual()
        .start(
            () -> {
              MDC.setContextMap(contextMap);
              AttemptToEnablePayInResponse attemptToEnablePayInResponse = null;
              try {
                // An exception from enablePayIn skips building the OK response and goes to one of
                // the catch branches.
                enablePayIn(sdk);

                attemptToEnablePayInResponse =
                    attemptToEnablePayInResponse(
                        countryCode, businessUnitId, workstationId, sessionId);
              } catch (CashChangerClosedException
                  | CashChangerErrorException
                  | CashChangerBusyException
                  | CashChangerSendFailedException
                  | CashChangerNotSupportedException e) {
                // Device exceptions declared by the SDK get a specific message from
                // getErrorString.
                attemptToEnablePayInResponse =
                    notAttemptToEnablePayInResponse(
                        countryCode,
                        businessUnitId,
                        workstationId,
                        sessionId,
                        getErrorString(e));
                // Both failure branches end with resetIsHwEnabled; the success branch does not
                // call it.
                resetIsHwEnabled();
              } catch (Exception e) {
                // Any other Exception, checked or runtime, gets the generic message from
                // getGenericErrorString. This broader clause has to follow the specific one.
                attemptToEnablePayInResponse =
                    notAttemptToEnablePayInResponse(
                        countryCode,
                        businessUnitId,
                        workstationId,
                        sessionId,
                        getGenericErrorString(e));
                resetIsHwEnabled();
              } finally {
                // Logging in finally writes the outcome whether the try finished or a catch built
                // the error response.
                LOG.debug("Result of attempt to enablePayIn: {}", attemptToEnablePayInResponse);
              }

              // Placed after the try so that both OK and ERROR responses reach the session. The
              // correlation id ties the stored response to the request that started this thread.
              stateRegistry
                  .getState(sessionId)
                  .setActiveResponse(attemptToEnablePayInResponse, correlationId);
            });
  }

  /**
   * Follows the same asynchronous shape as enablePayInMethod, and cleans up the session's money
   * counters after a successful disable.
   */
  public void disablePayInMethod(AttemptToDisablePayIn attemptToDisablePayIn) {
    BusinessUnitId businessUnitId = BusinessUnitId.getScopedValue();
    SessionId sessionId = SessionId.getScopedValue();
    WorkstationId workstationId = WorkstationId.getScopedValue();
    CountryCode countryCode = CountryCode.getScopedValue();
    CorrelationId correlationId = CorrelationId.getScopedValue();

    var contextMap = MDC.getCopyOfContextMap();
    Thread.ofVirtual()
        .start(
            () -> {
              MDC.setContextMap(contextMap);
              AttemptToDisablePayInResponse attemptToDisablePayInResponse = null;
              try {
                disablePayIn(sdk);
                // Regret with REGRET_ALL runs only when the session's inserted amount is above
                // zero. For example, 500 inserted calls regret, while 0 skips it. It runs after
                // disablePayIn has returned.
                if (stateRegistry.getState(sessionId).getAmountInserted().get() > 0) {
                  sdk.regret(REGRET_ALL);
                }

                attemptToDisablePayInResponse =
                    attemptToDisablePayInResponse(
                        countryCode, businessUnitId, workstationId, sessionId);
                // These resets happen only on the success path. If disablePayIn or regret throws,
                // the catch branches leave the deposited and dispensed amounts as they were. New
                // AtomicInteger objects replace the old ones, so code still holding a previous
                // object keeps its old value.
                stateRegistry.getState(sessionId).setAmountDeposited(new AtomicInteger(0));
                stateRegistry.getState(sessionId).setAmountDispensed(new AtomicInteger(0));
                stateRegistry.resetAmounts();
              } catch (CashChangerClosedException
                  | CashChangerErrorException
                  | CashChangerBusyException
                  | CashChangerSendFailedException
                  | CashChangerNotSupportedException e) {
                attemptToDisablePayInResponse =
                    notAttemptToDisablePayInResponse(
                        countryCode,
                        businessUnitId,
                        workstationId,
                        sessionId,
                        getErrorString(e));
                resetIsHwEnabled();
              } catch (Exception e) {
                attemptToDisablePayInResponse =
                    notAttemptToDisablePayInResponse(
                        countryCode,
                        businessUnitId,
                        workstationId,
                        sessionId,
                        getGenericErrorString(e));

                resetIsHwEnabled();
              } finally {
                LOG.debug("Result of attempt to disablePayIn: {}", attemptToDisablePayInResponse);
              }

              stateRegistry
                  .getState(sessionId)
                  .setActiveResponse(attemptToDisablePayInResponse, correlationId);
              // Runs for both outcomes, after the response is stored, and sets the session's flag
              // for sending the cash warning level.
              stateRegistry.getState(sessionId).setShouldSendCashWarningLevel(true);
            });
  }

  /**
   * Builds the ERROR variant; resultText is the message the calling catch branch picked.
   */
  private AttemptToEnablePayInResponse notAttemptToEnablePayInResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId,
      String resultText) {
    return createAttemptToEnablePayInResponse(
        countryCode, businessUnitId, workstationId, sessionId, ResultCode.ERROR, resultText);
  }

  /**
   * Builds the OK variant, with its text taken from getResultText for ResultCode.OK.
   */
  private AttemptToEnablePayInResponse attemptToEnablePayInResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId) {
    return createAttemptToEnablePayInResponse(
        countryCode,
        businessUnitId,
        workstationId,
        sessionId,
        ResultCode.OK,
        getResultText(ResultCode.OK));
  }

  @Override
  public Logger getLogger() {
    return LOG;
  }

  /**
   * Static factory shared by both enable builders, so the two responses differ only in code and
   * text.
   */
  private static AttemptToEnablePayInResponse createAttemptToEnablePayInResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId,
      ResultCode resultCode,
      String resultText) {
    return new AttemptToEnablePayInResponse(
        countryCode, businessUnitId, workstationId, sessionId, resultCode, resultText);
  }

  /**
   * Builds the ERROR variant of the disable response, mirroring notAttemptToEnablePayInResponse.
   */
  private AttemptToDisablePayInResponse notAttemptToDisablePayInResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId,
      String resultText) {
    return createAttemptToDisablePayInResponse(
        countryCode, businessUnitId, workstationId, sessionId, ResultCode.ERROR, resultText);
  }

  /**
   * Builds the OK variant of the disable response, with text from getResultText.
   */
  private AttemptToDisablePayInResponse attemptToDisablePayInResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId) {
    return createAttemptToDisablePayInResponse(
        countryCode,
        businessUnitId,
        workstationId,
        sessionId,
        ResultCode.OK,
        getResultText(ResultCode.OK));
  }

  private static AttemptToDisablePayInResponse createAttemptToDisablePayInResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId,
      ResultCode resultCode,
      String resultText) {
    return new AttemptToDisablePayInResponse(
        countryCode, businessUnitId, workstationId, sessionId, resultCode, resultText);
  }

  @Override
  public TranslationService getTranslationService() {
    return translationService;
  }
}
