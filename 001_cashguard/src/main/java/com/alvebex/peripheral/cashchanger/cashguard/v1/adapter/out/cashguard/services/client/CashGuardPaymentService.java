/*
 * Handles cash pay-in and pay-out requests for the scoped session, answering at once and starting
 * the device work through ManageCashService. Both operations share one flow: an unknown session
 * gets ERROR, a repeated correlation id gets the reply stored earlier, and a busy device gets
 * BUSY. Otherwise the request and an IN_PROGRESS reply are stored in the session state before the
 * device method runs. Replies built here carry the scoped country, business unit, workstation and
 * session ids plus a translated result text.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.CashGuardService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToAcceptPaidIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.DomainRequest;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayOutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.DomainResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingCashChangerPayments;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * State checks and result texts come from the CashGuardService defaults, which read the registry
 * and translation service supplied here.
 */
public class CashGuardPaymentService implements ForManagingCashChangerPayments, CashGuardService {
  private final CashGuardStateRegistry stateRegistry;
  private final ManageCashService manageCashService;
  private final TranslationService translationService;

  public CashGuardPaymentService(final CashGuardStateRegistry stateRegistry,
                                 final ManageCashService manageCashService,
                                 final TranslationService translationService) {
    this.stateRegistry = stateRegistry;
    this.manageCashService = manageCashService;
    this.translationService = translationService;
  }

  @Override
  public AttemptToPayInResponse acceptPaidIn(final AttemptToAcceptPaidIn attemptToAcceptPaidIn) {
    // The transaction id is copied from the request into the reply, whichever result code is
    // chosen.
    return handleRequest(attemptToAcceptPaidIn,
            attemptToAcceptPaidIn.transactionId(),
            manageCashService::acceptPaidInMethod,
            this::generateAttemptToPayInResponse);
  }

  @Override
  public AttemptToPayOutResponse payout(final AttemptToPayOut attemptToPayOut) {
    return handleRequest(attemptToPayOut,
            attemptToPayOut.transactionId(),
            manageCashService::acceptPayOutMethod,
            this::generateAttemptToPayOutResponse);
  }

  /**
   * The order of the checks matters: isPullRequest and isDeviceBusy read the state, so the
   * wrong-session check comes first. A repeat is answered before the busy check, so retrying the
   * call that is itself the active request returns its stored reply instead of BUSY.
   */
  private <T extends DomainRequest, R extends DomainResponse> R handleRequest(final T request,
                                                                             final String transactionId,
                                                                             final Consumer<T> serviceMethod,
                                                                             final BiFunction<String, ResultCode, R> responseGenerator) {
    if (isWrongSession()) {
      return responseGenerator.apply(transactionId, ResultCode.ERROR);
    } else if (isPullRequest()) {
      LOG.debug("Pull request detected for transactionId: {}", transactionId);
      // Unchecked cast: the response stored under this correlation id is returned as R, which is
      // this operation's response type.
      return (R) getPullResponse();
    } else if (isDeviceBusy()) {
      return responseGenerator.apply(transactionId, ResultCode.BUSY);
    }

    // The request is recorded before the device method runs. The IN_PROGRESS reply is stored with
    // the scoped correlation id, which getPullResponse uses to find it on a repeated call.
    getState().setActiveRequest(request);
    final R response = responseGenerator.apply(transactionId, ResultCode.IN_PROGRESS);
    getState().setActiveResponse(response, CorrelationId.getScopedValue());
    // The returned reply is the IN_PROGRESS object built above, not a fresh read of the state.
    serviceMethod.accept(request);
    return response;
  }

  /**
   * The three numeric fields are set to 0 in each reply built here; the result text follows the
   * session locale, or English when the session is unknown.
   */
  private AttemptToPayInResponse generateAttemptToPayInResponse(final String transactionId, final ResultCode resultCode) {
    return new AttemptToPayInResponse(
            CountryCode.getScopedValue(),
            BusinessUnitId.getScopedValue(),
            WorkstationId.getScopedValue(),
            SessionId.getScopedValue(),
            0, 0, 0,
            transactionId,
            resultCode,
            getResultText(resultCode));
  }

  /**
   * Same as the pay-in reply, with a single numeric field set to 0.
   */
  private AttemptToPayOutResponse generateAttemptToPayOutResponse(final String transactionId, final ResultCode resultCode) {
    return new AttemptToPayOutResponse(
            CountryCode.getScopedValue(),
            BusinessUnitId.getScopedValue(),
            WorkstationId.getScopedValue(),
            SessionId.getScopedValue(),
            0,
            transactionId,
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
