/*
 * Handles cashier login and logout for the scoped session, replying at once and handing the device
 * work to LoginService. Login alone skips the unknown-session check and fetches the state with an
 * extra true argument. It then records locale, currency, cashier and workstation before storing
 * the request and an IN_PROGRESS reply. Logout follows the shared order: ERROR for an unknown
 * session, the stored reply for a repeat, then BUSY, and otherwise it stores the request and reply
 * before calling the device.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.CashGuardService;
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
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.ObservableCashGuardState;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingCashChangerSessions;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CashGuardSessionService implements ForManagingCashChangerSessions, CashGuardService {
  /**
   * This private logger hides the LOG constant inherited from CashGuardService within this class,
   * so the interface's default methods still log under the interface's name.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final LoginService loginService;
  private final CashGuardStateRegistry stateRegistry;
  private final TranslationService translationService;

  public CashGuardSessionService(final CashGuardStateRegistry stateRegistry,
                                 final LoginService loginService,
                                 final TranslationService translationService) {
    this.stateRegistry = stateRegistry;
    this.loginService = loginService;
    this.translationService = translationService;
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return stateRegistry;
  }

  @Override
  public AttemptToLoginResponse login(final AttemptToLogin attemptToLogin) {
    // For a first login the session has no state yet, so isPullRequest and isDeviceBusy both
    // return false and control reaches the new-request branch.
    if (isPullRequest()) {
      // Checked cast: the response stored under this correlation id is the login's own.
      return (AttemptToLoginResponse) getPullResponse();
    } else if (isDeviceBusy()) {
      return generateAttemptToLoginResponse(ResultCode.BUSY);
    } else {
      LOG.info("Is a new request");
      // Unlike getState(), which the ERROR checks rely on returning null for an unknown session,
      // this lookup passes true; its result is used directly.
      final ObservableCashGuardState sessionState = stateRegistry.getState(SessionId.getScopedValue(), true);
      // The locale is stored before the reply is built because getResultText reads it from the
      // session state, so the IN_PROGRESS text comes in the user's locale rather than English.
      sessionState.setLocale(new AtomicReference<>(attemptToLogin.userLocale()));
      sessionState.setCurrency(new AtomicReference<>(attemptToLogin.currency()));
      sessionState.setActiveRequest(attemptToLogin);
      // The cashier id from the request and the workstation id from the scope are stored together
      // as the login info.
      sessionState.setLoginInfo(new AtomicReference<>(attemptToLogin.cashierId())
              , new AtomicReference<>(WorkstationId.getScopedValue()));

      final AttemptToLoginResponse attemptToLoginResponse = generateAttemptToLoginResponse(ResultCode.IN_PROGRESS);
      sessionState.setActiveResponse(attemptToLoginResponse, CorrelationId.getScopedValue());
      // The device login starts only after the IN_PROGRESS reply is stored under the scoped
      // correlation id, where getPullResponse looks for it.
      loginService.loginToCashGuard(attemptToLogin);
      return attemptToLoginResponse;
    }
  }

  /**
   * The two numeric fields are 0 in each login reply built here.
   */
  private AttemptToLoginResponse generateAttemptToLoginResponse(final ResultCode resultCode) {
    return new AttemptToLoginResponse(
            CountryCode.getScopedValue(),
            BusinessUnitId.getScopedValue(),
            WorkstationId.getScopedValue(),
            SessionId.getScopedValue(),
            resultCode,
            getResultText(resultCode),
            0, 0);
  }

  @Override
  public AttemptToLogoutResponse logout(final AttemptToLogout attemptToLogout) {
    // Logout needs existing state, so an unknown session gets ERROR before any other check.
    if (isWrongSession()) {
      return generateAttemptToLogoutResponse(ResultCode.ERROR);
    }  else if (isPullRequest()) {
      // Checked cast: the response stored under this correlation id is the logout's own.
      return (AttemptToLogoutResponse) getPullResponse();
    } else if (isDeviceBusy()) {
      return generateAttemptToLogoutResponse(ResultCode.BUSY);
    } else {
      // Same order as login: the request, then the IN_PROGRESS reply with the correlation id, then
      // the device call.
      getState().setActiveRequest(attemptToLogout);

      final AttemptToLogoutResponse attemptToLogoutResponse = generateAttemptToLogoutResponse(ResultCode.IN_PROGRESS);
      getState().setActiveResponse(attemptToLogoutResponse, CorrelationId.getScopedValue());
      loginService.logoutToCashGuard(attemptToLogout);
      return attemptToLogoutResponse;
    }
  }

  private AttemptToLogoutResponse generateAttemptToLogoutResponse(final ResultCode resultCode) {
    return new AttemptToLogoutResponse(
            CountryCode.getScopedValue(),
            BusinessUnitId.getScopedValue(),
            WorkstationId.getScopedValue(),
            SessionId.getScopedValue(),
            resultCode,
            getResultText(resultCode));
  }

  @Override
  public TranslationService getTranslationService() {
    return translationService;
  }
}
