/*
 * Shared decision logic for the CashGuard adapter services. Each check reads the per-session state
 * that the registry holds under the scoped session id, and the scoped correlation id decides
 * whether a call repeats an earlier one. Implementers supply only the registry and the translation
 * service. The operation services call isWrongSession, isPullRequest and isDeviceBusy to choose
 * ERROR, a stored reply or BUSY before starting device work, and call getResultText to localise
 * each reply's text.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.DomainResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.ObservableCashGuardState;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface CashGuardService {
  /**
   * Interface fields are implicitly public static final, so this logger is shared and named after
   * CashGuardService itself; a class that declares its own LOG hides it.
   */
  Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Age in milliseconds after which an active request no longer makes isDeviceBusy report busy.
   */
  long REQUEST_TIMEOUT_MILLIS = 60_000L;

  CashGuardStateRegistry getStateRegistry();

  TranslationService getTranslationService();

  default boolean isWrongSession() {
    return getState() == null;
  }

  default boolean isPullRequest() {
    // A call is a repeat when its correlation id is already in the session's history; a null id or
    // a missing state is never a repeat.
    final var currentCorrelationId = CorrelationId.getScopedValue();
    return currentCorrelationId != null && getState() != null
            && getState().getHistoricalCorrelationIds().contains(currentCorrelationId);
  }

  default boolean isDeviceBusy() {
    if (getState() != null) {
      Date activeRequestStarted = getState().getActiveRequestTime();
      boolean isConnectorBusy = getState().isConnectorBusy();
      DomainResponse response = getState().getActiveResponse();
      LOG.debug("isDeviceBusy: activeRequestStarted: {}, isConnectorBusy: {}, response: {}", activeRequestStarted, isConnectorBusy, response);
      // With no start time or no stored response nothing is active, so the device counts as free.
      if (activeRequestStarted != null && response != null) {
        // Example: a request started 61,000 ms ago gives 61,000 > 60,000, so the stale request is
        // ignored; at exactly 60,000 ms the comparison is false and the checks below still apply.
        if ((new Date()).getTime() - activeRequestStarted.getTime() > REQUEST_TIMEOUT_MILLIS) {
          return false;
        }

        LOG.debug("isDeviceBusy: isConnectorBusy: {}, response: {}, response.getResultCode().isFinal(): {}", isConnectorBusy, response, response.getResultCode().isFinal());
        // Busy while the connector reports work or the stored reply still has a non-final result
        // code.
        return isConnectorBusy || !response.getResultCode().isFinal();
      }
    }
    return false;
  }

  /**
   * Precondition: the session has state, as isPullRequest guarantees; the stored reply is found by
   * the scoped correlation id.
   */
  default DomainResponse getPullResponse() {
    return getStateRegistry().getState(SessionId.getScopedValue())
        .getResponse(CorrelationId.getScopedValue());
  }

  default ObservableCashGuardState getState() {
    return getStateRegistry().getState(SessionId.getScopedValue());
  }

  default String getResultText(ResultCode resultCode) {
    String responseText;
    // An unknown session has no state of its own: its texts are in English, as
    // TranslationService.getTranslation(key) gives them.
    var state = getState();
    Locale locale = state != null ? state.getLocale() : Locale.ENGLISH;
    // ERROR maps to the session-id-mismatch text because the callers in these services return
    // ERROR only for an unknown session; codes without a case get the unknown text.
    switch (resultCode) {
      case ERROR:
        responseText = getTranslationService().getTranslation("result.code.error.session.id.mismatch", locale);
        break;
      case BUSY:
        responseText = getTranslationService().getTranslation("result.code.busy", locale);
        break;
      case IN_PROGRESS:
        responseText = getTranslationService().getTranslation("result.code.in.progress", locale);
        break;
      case INSERT_CASH:
        responseText = getTranslationService().getTranslation("result.code.insert.cash", locale);
        break;
      case OK:
        responseText = getTranslationService().getTranslation("result.code.ok", locale);
        break;
      default:
        responseText = getTranslationService().getTranslation("result.code.unknown", locale);
        break;
    }

    return responseText;
  }
}
