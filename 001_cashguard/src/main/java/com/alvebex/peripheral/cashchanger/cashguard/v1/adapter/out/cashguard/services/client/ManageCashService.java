/*
 * Runs cash pay-in and payout operations against a CashGuard cash changer SDK on background
 * virtual threads, and reports each outcome through a shared state registry instead of a return
 * value. Each public method captures the caller's scoped identifiers and logging context, then
 * starts a virtual thread. That thread disables pay-in, deposits and dispenses through the SDK,
 * and builds an OK, DECLINED or ERROR response. The response is stored as the session's active
 * response under the correlation id, and the connector busy flag is set to false before the thread
 * ends. Static factory methods build the response records with fixed result codes and texts.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerNotSupportedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerPayoutLimitException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerTimeoutException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.CentsToCurrencyCalculator;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToAcceptPaidIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayOutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Implementation containing a number of methods calling the CashGuard SDK.
 */
public class ManageCashService implements SdkService {

  /**
   * The method-handle lookup resolves to this class, so the logger is named after it without
   * writing the class literal.
   */
  private static final Logger LOG = LoggerFactory.getLogger(
      MethodHandles.lookup().lookupClass());

  /**
   * Shared by every virtual thread this instance starts, so SDK calls from concurrent operations
   * can overlap.
   */
  private final ICGCashChangerService sdk;
  /**
   * Holds the per-session inserted amount, active response and busy flag; the no-argument
   * getState() used for locale and currency is a separate lookup from the session-keyed
   * getState(sessionId).
   */
  private final CashGuardStateRegistry stateRegistry;
  private final TranslationService translationService;
  /**
   * Applied to the current currency and a missing amount to produce the figure shown in the
   * not-enough-cash message.
   */
  private CentsToCurrencyCalculator centsToCurrencyCalculator = new CentsToCurrencyCalculator();

  /**
   * Stores the collaborators as given; they are reached from background threads after this
   * constructor returns.
   */
  public ManageCashService(ICGCashChangerService sdk,
      CashGuardStateRegistry stateRegistry,
      TranslationService translationService) {
    this.sdk = sdk;
    this.stateRegistry = stateRegistry;
    this.translationService = translationService;
  }

  /**
   * Lets code written against SdkService log under this class's logger.
   */
  @Override
  public Logger getLogger() {
    return LOG;
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return stateRegistry;
  }

  @Override
  public TranslationService getTranslationService() {
    return translationService;
  }

  /**
   * Returns at once, and the outcome appears later as the session's active response. The amount
   * due and the amount requested are only compared with the inserted amount, and the change
   * requested from the SDK is fixed at 0.
   */
  public void acceptPaidInMethod(AttemptToAcceptPaidIn attemptToAcceptPaidIn) {

    // Read here on the calling thread because the lambda runs on a new virtual thread, which does
    // not see the caller's scoped-value bindings or its thread-local MDC.
    final BusinessUnitId businessUnitId = BusinessUnitId.getScopedValue();
    final SessionId sessionId = SessionId.getScopedValue();
    final WorkstationId workstationId = WorkstationId.getScopedValue();
    final CountryCode countryCode = CountryCode.getScopedValue();
    final CorrelationId correlationId = CorrelationId.getScopedValue();
    final var copyOfContextMap = MDC.getCopyOfContextMap();

    Thread.ofVirtual().start(() -> {
      // Restores the caller's logging context so this thread's log lines carry the same MDC keys.
      MDC.setContextMap(copyOfContextMap);
      AttemptToPayInResponse attemptToPayInResponse = null;
      try {
        disablePayIn(sdk);

        final int amountInserted = stateRegistry.getState(sessionId).getAmountInserted().get();

        // With nothing inserted, nothing is deposited: an ERROR response with zero amounts is
        // built, and pay-in is enabled again so cash can still be inserted.
        if (amountInserted == 0) {
          final var errorMessage = translationService.getTranslation(
              "error.no.cash.inserted.deposit", stateRegistry.getState().getLocale());

          attemptToPayInResponse = ManageCashService
              .notAttemptToPayInResponse(countryCode, businessUnitId, workstationId, sessionId,
                  attemptToAcceptPaidIn.transactionId(), errorMessage);
          enablePayIn(sdk);
        } else {
          // The whole inserted amount is deposited, so amountDeposited simply mirrors
          // amountInserted.
          sdk.deposit(attemptToAcceptPaidIn.transactionId());
          final var amountRequested = attemptToAcceptPaidIn.amountRequested();
          final int amountDeposited = amountInserted;
          final int changeDispensed = 0;
          int missingAmount = 0;

          // The zero-change dispense runs when the deposit does not exceed the amount due or
          // requested, or when nothing is due. For example, with due 500, requested 500 and
          // inserted 200 it runs; with inserted 700 and due 500 it is skipped and missingAmount
          // stays 0.
          if
          (attemptToAcceptPaidIn.amountDue() >= amountDeposited ||
           amountRequested >= amountDeposited ||
           attemptToAcceptPaidIn.amountDue() == 0) {
            // Returns the amount the changer could not pay out; a nonzero result turns this pay-in
            // into a DECLINED response below.
            missingAmount = sdk.dispense(changeDispensed, attemptToAcceptPaidIn.transactionId());
          }

          if (missingAmount != 0) {
            attemptToPayInResponse = createAttemptToPayInResponse(countryCode, businessUnitId,
                workstationId, sessionId,
                amountInserted,
                amountDeposited,
                changeDispensed,
                attemptToAcceptPaidIn.transactionId(),
                ResultCode.DECLINED,
                getErrorMessageMissingAmount(missingAmount));
          } else {
            attemptToPayInResponse = attemptToPayInResponse(countryCode, businessUnitId,
                workstationId, sessionId,
                amountInserted,
                amountDeposited,
                changeDispensed,
                attemptToAcceptPaidIn.transactionId());
            // Totals are updated and the session's counter is replaced with a fresh zero, so the
            // next pay-in starts counting from nothing.
            stateRegistry.incrementAmounts(amountDeposited, changeDispensed);

            stateRegistry.getState(sessionId).setAmountInserted(new AtomicInteger(0));

            stateRegistry.getState(sessionId)
                .setActiveResponse(attemptToPayInResponse, correlationId);

            // Busy is true while the OK response is published and goes back to false once the
            // branch ends.
            stateRegistry.getState(sessionId).setConnectorBusy(true);

            // Pay-in stays on only while the deposit is still short: due 500 with 200 deposited
            // enables it again, but 500 deposited does not.
            if (attemptToAcceptPaidIn.amountDue() > amountDeposited ||
                amountRequested > amountDeposited) {
              enablePayIn(sdk);
            }
          }
        }
        // Publishes whichever response the branches built; the same publish after the try also
        // delivers the ERROR responses built in the catch blocks.
        stateRegistry.getState(sessionId).setActiveResponse(attemptToPayInResponse, correlationId);
        stateRegistry.getState(sessionId).setConnectorBusy(false);
      } catch (CashChangerClosedException | CashChangerErrorException | CashChangerBusyException |
               CashChangerSendFailedException | CashChangerNotSupportedException |
               CashChangerPayoutLimitException | CashChangerTimeoutException |
               CashChangerInputParamErrorException e) {
        // SDK-specific failures get an SDK-derived error text. Both catch blocks build an ERROR
        // response with zero amounts and call resetIsHwEnabled instead of enabling pay-in again.
        attemptToPayInResponse = ManageCashService
            .notAttemptToPayInResponse(countryCode, businessUnitId, workstationId, sessionId,
                attemptToAcceptPaidIn.transactionId(), getErrorString(e));
        resetIsHwEnabled();
      } catch (Exception e) {
        // Covers any other exception, including runtime failures from the registry or translation
        // lookups, with the generic error text.
        attemptToPayInResponse = ManageCashService
            .notAttemptToPayInResponse(countryCode, businessUnitId, workstationId, sessionId,
                attemptToAcceptPaidIn.transactionId(), getGenericErrorString(e));
        resetIsHwEnabled();
      } finally {
        // Logs whichever response the try or a catch block produced.
        LOG.debug("Result of attempt to payIn response: {}", attemptToPayInResponse);
      }
      // Reached after the try and after either catch block, so each of these outcomes ends with
      // the response published and busy false.
      stateRegistry.getState(sessionId)
          .setActiveResponse(attemptToPayInResponse, correlationId);
      stateRegistry.getState(sessionId).setConnectorBusy(false);
    });
  }

  /**
   * The translated template receives two arguments in order, the converted missing amount and then
   * the currency. Locale and currency come from the no-argument state, not the session's state.
   */
  private String getErrorMessageMissingAmount(int missingAmount) {
    return translationService.getTranslation("error.not.enough.cash", stateRegistry.getState().getLocale())
        .formatted(
            centsToCurrencyCalculator.apply(getStateRegistry().getState().getCurrency(),
                (double) missingAmount), getStateRegistry().getState().getCurrency());
  }

  /**
   * Returns at once, and the outcome appears later as the session's active response; any cash
   * still inserted is paid back together with the requested payout.
   */
  public void acceptPayOutMethod(AttemptToPayOut attemptToPayOut) {

    final BusinessUnitId businessUnitId = BusinessUnitId.getScopedValue();
    final SessionId sessionId = SessionId.getScopedValue();
    final WorkstationId workstationId = WorkstationId.getScopedValue();
    final CountryCode countryCode = CountryCode.getScopedValue();
    final CorrelationId correlationId = CorrelationId.getScopedValue();
    final var copyOfContextMap = MDC.getCopyOfContextMap();

    Thread.ofVirtual().start(() -> {
      MDC.setContextMap(copyOfContextMap);
      AttemptToPayOutResponse attemptToPayOutResponse = null;
      try {
        // Pay-in is switched off before the inserted amount is read and deposited, and only
        // keepEnabled turns it back on.
        disablePayIn(sdk);

        final int amountInserted = stateRegistry.getState(sessionId).getAmountInserted().get();

        // The inserted cash is deposited and then added to the payout: 1000 to dispense with 300
        // inserted asks the SDK for 1300.
        sdk.deposit(attemptToPayOut.transactionId());
        final int missingAmount = sdk.dispense(
            attemptToPayOut.amountToDispense() + amountInserted,
            attemptToPayOut.transactionId());

        // Only a positive shortfall declines; it is reported both as missingAmount and, formatted
        // as currency, in the translated message.
        if (missingAmount > 0) {
          attemptToPayOutResponse = ManageCashService.createAttemptToPayOutResponse(countryCode,
              businessUnitId, workstationId,
              sessionId,
              missingAmount,
              attemptToPayOut.transactionId(),
              ResultCode.DECLINED,
              getErrorMessageMissingAmount(missingAmount));
        } else {
          // On success the inserted amount has been deposited and returned within the dispensed
          // sum.
          attemptToPayOutResponse = attemptToPayOutResponse(countryCode, businessUnitId,
              workstationId, sessionId,
              missingAmount,
              attemptToPayOut.transactionId());
          // The inserted amount was deposited and paid back with the payout, so the next pay-in
          // starts from zero.
          stateRegistry.getState(sessionId).setAmountInserted(new AtomicInteger(0));
          stateRegistry.getState(sessionId)
              .setActiveResponse(attemptToPayOutResponse, correlationId);
          // Busy is true while the OK response is published and is set back to false after the
          // try.
          stateRegistry.getState(sessionId).setConnectorBusy(true);
        }
        // Honoured for OK and DECLINED outcomes alike, but not after an exception, where
        // resetIsHwEnabled runs instead.
        if (attemptToPayOut.keepEnabled()) {
          enablePayIn(sdk);
        }
      } catch (CashChangerClosedException | CashChangerErrorException | CashChangerBusyException |
               CashChangerSendFailedException | CashChangerTimeoutException |
               CashChangerNotSupportedException | CashChangerInputParamErrorException |
               CashChangerPayoutLimitException e) {
        // Mirrors the pay-in error handling: SDK failures get an SDK-derived text, other
        // exceptions the generic text, both with a zero missing amount.
        attemptToPayOutResponse = ManageCashService
            .notAttemptToPayOutResponse(countryCode, businessUnitId, workstationId, sessionId,
                attemptToPayOut.transactionId(), getErrorString(e));
        resetIsHwEnabled();
      } catch (Exception e) {
        attemptToPayOutResponse = ManageCashService
            .notAttemptToPayOutResponse(countryCode, businessUnitId, workstationId, sessionId,
                attemptToPayOut.transactionId(), getGenericErrorString(e));
        resetIsHwEnabled();
      } finally {
        LOG.debug("Result of attempt to payOut response: {}", attemptToPayOutResponse);
      }

      // Runs after the try and after either catch block, publishing the final response and setting
      // busy to false.
      stateRegistry.getState(sessionId).setActiveResponse(attemptToPayOutResponse, correlationId);
      stateRegistry.getState(sessionId).setConnectorBusy(false);
    });
  }

  /**
   * ERROR pay-in responses report zero inserted, deposited and dispensed, whatever was inserted
   * before the failure.
   */
  private static AttemptToPayInResponse notAttemptToPayInResponse(CountryCode countryCode,
      BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId,
      String transactionId, String resultText) {
    return createAttemptToPayInResponse(countryCode, businessUnitId, workstationId, sessionId, 0,
        0, 0, transactionId, ResultCode.ERROR, resultText);
  }

  /**
   * OK pay-in responses carry the literal text OK alongside the amounts passed in.
   */
  private static AttemptToPayInResponse attemptToPayInResponse(CountryCode countryCode,
      BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId,
      Integer amountInserted, Integer amountDeposited, Integer changeDispensed,
      String transactionId) {
    return createAttemptToPayInResponse(countryCode, businessUnitId, workstationId, sessionId,
        amountInserted,
        amountDeposited, changeDispensed, transactionId, ResultCode.OK, "OK");
  }

  /**
   * Every pay-in response is constructed here, so a change to the record's fields affects only
   * this call.
   */
  private static AttemptToPayInResponse createAttemptToPayInResponse(CountryCode countryCode,
      BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId,
      Integer amountInserted, Integer amountDeposited, Integer changeDispensed,
      String transactionId, ResultCode resultCode, String resultText) {
    return new AttemptToPayInResponse(countryCode, businessUnitId, workstationId, sessionId,
        amountInserted, amountDeposited, changeDispensed, transactionId, resultCode,
        resultText);
  }

  /**
   * ERROR payout responses report a missing amount of zero, so they can't be told from success by
   * that field alone; the result code distinguishes them.
   */
  private static AttemptToPayOutResponse notAttemptToPayOutResponse(CountryCode countryCode,
      BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId,
      String transactionId, String resultText) {
    return createAttemptToPayOutResponse(countryCode, businessUnitId, workstationId, sessionId, 0,
        transactionId, ResultCode.ERROR, resultText);
  }

  /**
   * OK payout responses carry the literal text OK and the SDK's returned missing amount.
   */
  private static AttemptToPayOutResponse attemptToPayOutResponse(CountryCode countryCode,
      BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId,
      Integer missingAmount, String transactionId) {
    return createAttemptToPayOutResponse(countryCode, businessUnitId, workstationId, sessionId,
        missingAmount,
        transactionId, ResultCode.OK, "OK");
  }

  /**
   * Every payout response is constructed here, so a change to the record's fields affects only
   * this call.
   */
  private static AttemptToPayOutResponse createAttemptToPayOutResponse(CountryCode countryCode,
      BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId,
      Integer missingAmount, String transactionId, ResultCode resultCode, String resultText) {
    return new AttemptToPayOutResponse(countryCode, businessUnitId, workstationId, sessionId,
        missingAmount, transactionId, resultCode, resultText);
  }
}
