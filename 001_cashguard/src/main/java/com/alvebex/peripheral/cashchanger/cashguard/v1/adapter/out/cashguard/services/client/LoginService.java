/*
 * Runs cashier login and logout against the cash changer SDK on virtual threads, so each public
 * call returns at once and publishes its result later. Both flows read the request context on the
 * caller's thread and replay the logging context inside the worker. Each flow turns SDK outcomes
 * into a response record with a result code, and stores it in the session's state in the shared
 * registry under the request's correlation id. Login classes the session by the deposited and
 * dispensed amounts held in that state. A successful logout also ends the session in the registry.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerFailedToComplyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerTimeoutException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerWarningException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.CentsToCurrencyCalculator;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogin;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogout;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLoginResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLogoutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Implements SdkService by exposing its logger, translation service and state registry; the SDK
 * helpers this class calls but does not declare are used through that interface.
 */
public class LoginService implements SdkService {

  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final ICGCashChangerService sdk;

  private final CashGuardStateRegistry stateRegistry;

  private final ListenerService listenerService;

  private final InitializeService initializeService;

  private final TranslationService translationService;

  /**
   * Not final and built here, unlike the injected collaborators; it is used only to render amounts
   * in the unexpected-login text.
   */
  private CentsToCurrencyCalculator centsToCurrencyCalculator = new CentsToCurrencyCalculator();

  /// ////////////////////////////////////////////
  // constructor
  /// ////////////////////////////////////////////


  public LoginService(ICGCashChangerService sdk, ListenerService listenerService,
      InitializeService initializeService,
      CashGuardStateRegistry stateRegistry, TranslationService translationService) {



    // Constructor only stores its collaborators and does no SDK work, so building this class never
    // touches the device.
    this.sdk = sdk;
    this.listenerService = listenerService;
    this.initializeService = initializeService;
    this.stateRegistry = stateRegistry;
    this.translationService = translationService;

  }

  @Override
  public Logger getLogger() {
    return LOG;
  }

  @Override
  public TranslationService getTranslationService() {
    return translationService;
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return stateRegistry;
  }

  /**
   * Each context value is read on the calling thread before the worker starts, so the worker uses
   * the caller's ids. The MDC is thread-bound, which is why it is copied here and set again inside
   * the worker.
   */
  public void loginToCashGuard(AttemptToLogin attemptToLogin) {

    BusinessUnitId businessUnitId = BusinessUnitId.getScopedValue();
    SessionId sessionId = SessionId.getScopedValue();
    WorkstationId workstationId = WorkstationId.getScopedValue();
    CountryCode countryCode = CountryCode.getScopedValue();
    CorrelationId correlationId = CorrelationId.getScopedValue();
    Map<String, String> copyOfContextMap = MDC.getCopyOfContextMap();

    // The listener is set up synchronously, before the worker thread starts, so the initialize and
    // login steps run with it already in place.
    listenerService.initializeListener();
    Thread.ofVirtual().start(() -> {

      MDC.setContextMap(copyOfContextMap);

      // Stays null until one branch assigns it; every path through the try or a catch sets it
      // before it is stored below.
      AttemptToLoginResponse loggedIn = null;

      try {

        // Initialization runs before the login on every attempt, so a failure in either step lands
        // in the same catch blocks.
        initializeService.initialize();

        sdk.login(workstationId.value(), attemptToLogin.cashierId());

        // The amounts come from the session state, not from the SDK call's return value.
        Integer amountDeposited =
            stateRegistry.getState(sessionId).getAmountDeposited().get();
        Integer amountDispensed =
            stateRegistry.getState(sessionId).getAmountDispensed().get();

        // Both amounts must be zero for OK; for example, deposited 500 and dispensed 0 yields
        // UNEXPECTED_LOGIN with both values carried in the response.
        if (amountDispensed.equals(0) && amountDeposited.equals(0)) {
          loggedIn = loggedInSuccess(countryCode, businessUnitId, workstationId, sessionId,
              amountDeposited, amountDispensed);
        } else {
          loggedIn = loggedInUnexpected(countryCode, businessUnitId, workstationId, sessionId,
              amountDeposited, amountDispensed);
        }

        // Runs after the response is built; if this or the regret below throws, the catch replaces
        // the success response with an error one.
        disablePayIn(sdk);

        // If money has been inserted, regret is called so the login does not leave that amount
        // pending.
        if (stateRegistry.getState(sessionId).getAmountInserted().get() > 0) {
          sdk.regret(REGRET_ALL);
        }

      } catch (CashChangerBusyException | CashChangerErrorException | CashChangerClosedException
               | CashChangerTimeoutException | CashChangerSendFailedException |
               CashChangerFailedToComplyException
               | CashChangerInputParamErrorException | CashChangerWarningException e) {

        loggedIn = notLoggedIn(countryCode, businessUnitId, workstationId, sessionId,
            getErrorString(e));
        resetIsHwEnabled();

      } catch (Exception e) {

        loggedIn = notLoggedIn(countryCode, businessUnitId, workstationId, sessionId,
            getGenericErrorString(e));
        resetIsHwEnabled();

      } finally {
        LOG.debug("Result of local login: {}", loggedIn);
      }

      // The response is published first, then the wait runs, and only then is the cash warning
      // flag set, so warnings are enabled after the notifications that follow login.
      stateRegistry.getState(sessionId).setActiveResponse(loggedIn, correlationId);
      awaitNotificationsToArrive(DEFAULT_AWAIT_NOTIFICATIONS);
      stateRegistry.getState(sessionId).setShouldSendCashWarningLevel(true);
    });
  }


  /**
   * Logout does not set up the listener or run initialization; it reuses the session the login
   * opened.
   */
  public void logoutToCashGuard(AttemptToLogout attemptToLogout) {

    BusinessUnitId businessUnitId = BusinessUnitId.getScopedValue();
    SessionId sessionId = SessionId.getScopedValue();
    WorkstationId workstationId = WorkstationId.getScopedValue();
    CountryCode countryCode = CountryCode.getScopedValue();
    CorrelationId correlationId = CorrelationId.getScopedValue();
    Map<String, String> copyOfContextMap = MDC.getCopyOfContextMap();

    Thread.ofVirtual().start(() -> {

      MDC.setContextMap(copyOfContextMap);

      AttemptToLogoutResponse loggedOut = null;

      try {

        // Any inserted amount is regretted before logout, so it is not left pending when the
        // session closes.
        if (stateRegistry.getState(sessionId).getAmountInserted().get() > 0) {
          sdk.regret(REGRET_ALL);
        }

        // Logout comes before exit; if logout throws, exit is skipped and an error response is
        // produced.
        sdk.logout();

        sdk.exit();

        loggedOut = loggedOut(countryCode, businessUnitId, workstationId, sessionId);

      } catch (CashChangerClosedException | CashChangerBusyException | CashChangerErrorException
               | CashChangerSendFailedException
               | CashChangerTimeoutException e) {

        loggedOut = notLoggedOut(countryCode, businessUnitId, workstationId, sessionId,
            getErrorString(e));

      } catch (Exception e) {

        loggedOut = notLoggedOut(countryCode, businessUnitId, workstationId, sessionId,
            getGenericErrorString(e));

      } finally {
        LOG.debug("Result of local logout: {}", loggedOut);
      }

      // loggedOut is always set here, since the try and both catches assign it.
      stateRegistry.getState(sessionId).setActiveResponse(loggedOut, correlationId);

      // The session ends only on OK. After an error it stays in the registry so it can be retried.
      if (loggedOut.resultCode() == ResultCode.OK) {
        stateRegistry.endSession();
      }
    });
  }

  /**
   * The success, error and build helpers only fix the result code and text; the ids pass through
   * unchanged.
   */
  private AttemptToLogoutResponse loggedOut(CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId, SessionId sessionId) {

    return createLoggedOut(countryCode, businessUnitId, workstationId, sessionId, ResultCode.OK,
        null);
  }

  private AttemptToLogoutResponse notLoggedOut(CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId, SessionId sessionId, String resultText) {

    return createLoggedOut(countryCode, businessUnitId, workstationId, sessionId, ResultCode.ERROR,
        resultText);
  }

  private static AttemptToLogoutResponse createLoggedOut(CountryCode countryCode,
      BusinessUnitId businessUnitId, WorkstationId workstationId,
      SessionId sessionId, ResultCode resultCode, String resultText) {

    return new AttemptToLogoutResponse(
        countryCode, businessUnitId, workstationId, sessionId, resultCode, resultText);
  }

  /**
   * A failed login carries null for both lost-order amounts, so callers cannot tell a zero from
   * "not known".
   */
  private AttemptToLoginResponse notLoggedIn(CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId, SessionId sessionId, String resultText) {

    return createLoggedIn(countryCode, businessUnitId, workstationId, sessionId, ResultCode.ERROR,
        resultText, null, null);
  }

  private AttemptToLoginResponse loggedInSuccess(CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId, SessionId sessionId, Integer lostOrderDeposit,
      Integer lostOrderDispensed) {

    return createLoggedIn(countryCode, businessUnitId, workstationId, sessionId, ResultCode.OK,
        null,
        lostOrderDeposit, lostOrderDispensed);
  }

  private AttemptToLoginResponse loggedInUnexpected(CountryCode countryCode,
      BusinessUnitId businessUnitId,
      WorkstationId workstationId, SessionId sessionId, Integer lostOrderDeposit,
      Integer lostOrderDispensed) {

    return createLoggedIn(countryCode, businessUnitId, workstationId, sessionId,
        ResultCode.UNEXPECTED_LOGIN,
        calculateUnexpectedLoginResultText(lostOrderDeposit, lostOrderDispensed),
        lostOrderDeposit, lostOrderDispensed);
  }

  /**
   * Unlike the login worker, this reads state through getState() with no session id, taking the
   * locale and currency from it. The translated template is filled in order with the converted
   * deposit, the currency, the converted dispensed amount and the currency. For deposit 500 and
   * dispensed 0 the arguments are apply(currency, 500.0), currency, apply(currency, 0.0),
   * currency.
   */
  private String calculateUnexpectedLoginResultText(Integer lostOrderDeposit,
      Integer lostOrderDispensed) {
    return getTranslationService().getTranslation("result.code.unexpected.login",
            getStateRegistry().getState().getLocale()).formatted(
        centsToCurrencyCalculator.apply(getStateRegistry().getState().getCurrency(),
            lostOrderDeposit.doubleValue()), getStateRegistry().getState().getCurrency(),
        centsToCurrencyCalculator.apply(getStateRegistry().getState().getCurrency(),
            lostOrderDispensed.doubleValue()),
        getStateRegistry().getState().getCurrency());
  }

  /**
   * Every login response passes through here, which keeps the argument order of the record
   * constructor in one place.
   */
  private AttemptToLoginResponse createLoggedIn(CountryCode countryCode,
      BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId,
      ResultCode resultCode, String resultText, Integer lostOrderDeposit,
      Integer lostOrderDispensed) {

    return new AttemptToLoginResponse(
        countryCode, businessUnitId, workstationId, sessionId, resultCode, resultText,
        lostOrderDeposit, lostOrderDispensed);
  }
}
