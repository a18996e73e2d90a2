/*
 * Handles the enable and disable pay-in requests for the scoped session, replying at once and
 * passing the device work to EnablePayInService. Both operations go through one generic handler.
 * It answers an unknown session with ERROR, a repeated correlation id with the reply stored for
 * it, and a busy device with BUSY. Otherwise it stores the request and an IN_PROGRESS reply in the
 * session state and then calls the device method. Replies built here carry the scoped ids and a
 * translated result text but no transaction id.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.CashGuardService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToDisablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToEnablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.DomainRequest;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToDisablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToEnablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.DomainResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingCashChangerState;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Shares the state checks and result texts of CashGuardService with the payment and session
 * services.
 */
public class CashGuardStateService implements ForManagingCashChangerState, CashGuardService {
  private final CashGuardStateRegistry stateRegistry;
  private final EnablePayInService enablePayInService;
  private final TranslationService translationService;

  public CashGuardStateService(final CashGuardStateRegistry stateRegistry,
                               final EnablePayInService enablePayInService,
                               final TranslationService translationService) {
    this.stateRegistry = stateRegistry;
    this.enablePayInService = enablePayInService;
    this.translationService = translationService;
  }

  @Override
  public AttemptToEnablePayInResponse enablePayIn(final AttemptToEnablePayIn attemptToEnablePayIn) {
    // Unlike the payment handler, the reply builder takes only a result code, since these replies
    // have no transaction id.
    return handleRequest(attemptToEnablePayIn,
            enablePayInService::enablePayInMethod,
            this::generateAttemptToEnablePayInResponse);
  }

  @Override
  public AttemptToDisablePayInResponse disablePayIn(final AttemptToDisablePayIn attemptToDisablePayIn) {
    return handleRequest(attemptToDisablePayIn,
            enablePayInService::disablePayInMethod,
            this::generateAttemptToDisablePayInResponse);
  }

  /**
   * The wrong-session check must come first because the later checks and the stores below go
   * through getState(), which is null for an unknown session. The repeat check precedes the busy
   * check so that a retried active request gets its stored reply rather than BUSY.
   */
  private <T extends DomainRequest, R extends DomainResponse> R handleRequest(final T request,
                                                                              final Consumer<T> serviceMethod,
                                                                              final Function<ResultCode, R> responseGenerator) {
    if (isWrongSession()) {
      return responseGenerator.apply(ResultCode.ERROR);
    } else if (isPullRequest()) {
      // Unchecked cast: the response stored under this correlation id is returned as R, which is
      // this operation's response type.
      return (R) getPullResponse();
    } else if (isDeviceBusy()) {
      return responseGenerator.apply(ResultCode.BUSY);
    }

    // Both stores go through getState(), which reads the registry again; the wrong-session check
    // above is what keeps it non-null here.
    getState().setActiveRequest(request);
    final R response = responseGenerator.apply(ResultCode.IN_PROGRESS);
    // The IN_PROGRESS reply is stored before the device call, so a result that the device method
    // stores quickly is not overwritten by it.
    getState().setActiveResponse(response, CorrelationId.getScopedValue());
    // The caller gets the IN_PROGRESS reply built above, not whatever the device method stores in
    // the state.
    serviceMethod.accept(request);
    return response;
  }

  /**
   * The result text uses the session's locale, or English when no state exists, as for the ERROR
   * reply.
   */
  private AttemptToEnablePayInResponse generateAttemptToEnablePayInResponse(final ResultCode resultCode) {
    return new AttemptToEnablePayInResponse(
            CountryCode.getScopedValue(),
            BusinessUnitId.getScopedValue(),
            WorkstationId.getScopedValue(),
            SessionId.getScopedValue(),
            resultCode,
            getResultText(resultCode));
  }

  /**
   * Built the same way as the enable reply; only the response type differs.
   */
  private AttemptToDisablePayInResponse generateAttemptToDisablePayInResponse(final ResultCode resultCode) {
    return new AttemptToDisablePayInResponse(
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
    return translationService;
  }
}
