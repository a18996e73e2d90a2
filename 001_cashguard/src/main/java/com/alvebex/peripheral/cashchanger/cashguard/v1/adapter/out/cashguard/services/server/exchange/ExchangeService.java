package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.exchange;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerNotSupportedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToCancelExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToCancelExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides services used to coordinate exchange between points of sale and a cash changer.
 */
public class ExchangeService implements SdkService {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final ICGCashChangerService sdk;
  private final CashGuardStateRegistry stateRegistry;
  private final TranslationService translationService;

  /**
   * Creates an instance of this service.
   *
   * @param sdk the cash changer
   * @param stateRegistry the state-machine holder
   * @param translationService translates a result code into text
   */
  public ExchangeService(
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

  @Override
  public Logger getLogger() {
    return LOG;
  }

  @Override
  public TranslationService getTranslationService() {
    return translationService;
  }

  /**
   * Enables the hardware to accept payment.
   *
   * @param attemptToExchange the exchange request
   * @return the generated response
   */
  public AttemptToExchangeResponse enablePayIn(AttemptToExchange attemptToExchange) {
    // The request is not read; the response carries only the scoped identifiers and the outcome.
    return performOperation(new EnablePayInStep(sdk, stateRegistry));
  }

  /**
   * Disables the cash changer after a cancellation request has been issued. Any inserted amount is
   * returned first.
   *
   * @param attemptToCancelExchange the cancel exchange request
   * @return the generated response
   */
  public AttemptToCancelExchangeResponse disablePayIn(
      AttemptToCancelExchange attemptToCancelExchange) {
    // Read before the try so the catch blocks can build their error response from the same
    // identifiers.
    var businessUnitId = BusinessUnitId.getScopedValue();
    var sessionId = SessionId.getScopedValue();
    var workstationId = WorkstationId.getScopedValue();
    var countryCode = CountryCode.getScopedValue();
    AttemptToCancelExchangeResponse attemptToCancelExchangeResponse = null;
    try {
      // Lets pending notifications update the inserted amount before it is checked.
      awaitNotificationsToArrive(DEFAULT_AWAIT_OPERATION);
      // Uses the same regret-then-disable order as DisablePayInStep, but returns a cancel response
      // type instead of an exchange response.
      if (stateRegistry.getState(sessionId).getAmountInserted().get() > 0) {
        sdk.regret(REGRET_ALL);
      }
      disablePayIn(sdk);
      attemptToCancelExchangeResponse =
          attemptToCancelExchangeResponse(
              countryCode, businessUnitId, workstationId, sessionId);
    } catch (CashChangerClosedException
        | CashChangerErrorException
        | CashChangerBusyException
        | CashChangerSendFailedException
        | CashChangerNotSupportedException e) {
      // Known device failures get a specific error text. Any other exception, including timeouts
      // and input parameter errors, falls to the generic handler below.
      attemptToCancelExchangeResponse =
          notAttemptToCancelExchangeResponse(
              countryCode, businessUnitId, workstationId, sessionId, getErrorString(e));
      // Both failure paths reset the hardware-enabled flag before returning ERROR.
      resetIsHwEnabled();
      return attemptToCancelExchangeResponse;
    } catch (Exception e) {
      attemptToCancelExchangeResponse =
          notAttemptToCancelExchangeResponse(
              countryCode, businessUnitId, workstationId, sessionId, getGenericErrorString(e));
      resetIsHwEnabled();
      return attemptToCancelExchangeResponse;
    } finally {
      // Runs on every path, so the success response and both failure responses are each logged
      // once.
      LOG.debug("Result of attempt to disablePayIn: {}", attemptToCancelExchangeResponse);
    }
    return attemptToCancelExchangeResponse;
  }

  /**
   * Disables the cash changer after the exchange flow.
   *
   * @param attemptToExchange the exchange request to process
   * @return the result of the exchange attempt as it applies to the cash changer
   */
  public AttemptToExchangeResponse disablePayIn(AttemptToExchange attemptToExchange) {
    // The session id is captured now, so the step reads the state of the session that made the
    // request.
    return performOperation(new DisablePayInStep(sdk, stateRegistry, SessionId.getScopedValue()));
  }

  /**
   * Starts the change sequence.
   *
   * @param attemptToExchange the exchange request to process
   * @return the result of the exchange attempt as it applies to the cash changer
   */
  public AttemptToExchangeResponse exchange(AttemptToExchange attemptToExchange) {
    // The change step's resetOperation does nothing, so a failure here only yields the ERROR
    // response.
    return performOperation(new ExchangeStep(sdk, stateRegistry, SessionId.getScopedValue()));
  }

  /**
   * Assembles and builds a response from the result of a given operation.
   *
   * @param specificStep the operation to execute
   * @return the success/failure response
   */
  private AttemptToExchangeResponse performOperation(SpecificStep specificStep) {
    // Identifiers are read once before the step runs, so even a failure response matches the
    // request scope.
    var businessUnitId = BusinessUnitId.getScopedValue();
    var sessionId = SessionId.getScopedValue();
    var workstationId = WorkstationId.getScopedValue();
    var countryCode = CountryCode.getScopedValue();
    AttemptToExchangeResponse attemptToExchangeResponse = null;
    try {
      // Every step waits 500 ms first. In an exchange with inserted cash, the caller's 500 ms, the
      // exchange step's 500 ms and the disable step's 500 ms add up to about 1500 ms.
      awaitNotificationsToArrive(DEFAULT_AWAIT_OPERATION);
      specificStep.execute();
      attemptToExchangeResponse =
          attemptToExchangeResponse(countryCode, businessUnitId, workstationId, sessionId);
    } catch (CashChangerClosedException
        | CashChangerErrorException
        | CashChangerBusyException
        | CashChangerSendFailedException
        | CashChangerNotSupportedException e) {
      // The result code is always ERROR here. Only the text differs between known device
      // exceptions and any other exception.
      attemptToExchangeResponse =
          notAttemptToExchangeResponse(
              countryCode, businessUnitId, workstationId, sessionId, getErrorString(e));
      // Each step undoes its own side effects; for the change step this does nothing.
      specificStep.resetOperation();
      return attemptToExchangeResponse;
    } catch (Exception e) {
      attemptToExchangeResponse =
          notAttemptToExchangeResponse(
              countryCode, businessUnitId, workstationId, sessionId, getGenericErrorString(e));
      specificStep.resetOperation();
      return attemptToExchangeResponse;
    } finally {
      // The step's format string needs exactly one {} placeholder for the response, which is null
      // only if no response was built.
      LOG.debug(specificStep.debugMessage(), attemptToExchangeResponse);
    }
    return attemptToExchangeResponse;
  }

  /**
   * Generates a response message indicating that a device specific step has failed.
   *
   * @param countryCode the country code
   * @param businessUnitId the business unit ID
   * @param workstationId the workstation ID
   * @param sessionId the session ID
   * @param resultText the result text
   * @return the constructed message
   */
  private static AttemptToExchangeResponse notAttemptToExchangeResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId,
      String resultText) {
    // Static because the text is already resolved; only the OK path needs getResultText.
    return createAttemptToExchangeResponse(
        countryCode, businessUnitId, workstationId, sessionId, ResultCode.ERROR, resultText);
  }

  /**
   * Generates a response message indicating that a device specific step has successfully completed.
   *
   * @param countryCode the country code
   * @param businessUnitId the business unit ID
   * @param workstationId the workstation ID
   * @param sessionId the session ID
   * @return the constructed message
   */
  private AttemptToExchangeResponse attemptToExchangeResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId) {
    return createAttemptToExchangeResponse(
        countryCode,
        businessUnitId,
        workstationId,
        sessionId,
        ResultCode.OK,
        getResultText(ResultCode.OK));
  }

  /**
   * Constructs and returns a response message from a list of given parameters.
   *
   * @param countryCode the country code
   * @param businessUnitId the business unit ID
   * @param workstationId the workstation ID
   * @param sessionId the session ID
   * @param resultCode the result code
   * @param resultText the text associated with the result
   * @return the constructed message
   */
  private static AttemptToExchangeResponse createAttemptToExchangeResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId,
      ResultCode resultCode,
      String resultText) {
    return new AttemptToExchangeResponse(
        countryCode, businessUnitId, workstationId, sessionId, resultCode, resultText);
  }

  /**
   * Generates a response message indicating that a device specific step has successfully completed.
   *
   * @param countryCode the country code
   * @param businessUnitId the business unit ID
   * @param workstationId the workstation ID
   * @param sessionId the session ID
   * @return the constructed message
   */
  private AttemptToCancelExchangeResponse attemptToCancelExchangeResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId) {
    return createAttemptToCancelExchangeResponse(
        countryCode,
        businessUnitId,
        workstationId,
        sessionId,
        ResultCode.OK,
        getResultText(ResultCode.OK));
  }

  /**
   * Constructs and returns a response message from a list of given parameters.
   *
   * @param countryCode the country code
   * @param businessUnitId the business unit ID
   * @param workstationId the workstation ID
   * @param sessionId the session ID
   * @param resultCode the result code
   * @param resultText the text associated with the result
   * @return the constructed message
   */
  private static AttemptToCancelExchangeResponse createAttemptToCancelExchangeResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId,
      ResultCode resultCode,
      String resultText) {
    return new AttemptToCancelExchangeResponse(
        countryCode, businessUnitId, workstationId, sessionId, resultCode, resultText);
  }

  /**
   * Generates a response message indicating that a device specific step has failed.
   *
   * @param countryCode the country code
   * @param businessUnitId the business unit ID
   * @param workstationId the workstation ID
   * @param sessionId the session ID
   * @param resultText the result text
   * @return the constructed message
   */
  private static AttemptToCancelExchangeResponse notAttemptToCancelExchangeResponse(
      CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId,
      SessionId sessionId,
      String resultText) {
    return createAttemptToCancelExchangeResponse(
        countryCode, businessUnitId, workstationId, sessionId, ResultCode.ERROR, resultText);
  }
}
