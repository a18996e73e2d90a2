/*
 * Carries out a regret on the cash changer SDK and turns the outcome into a response. regret reads
 * the scoped country, business unit, workstation and session once, then calls sdk.regret. Success
 * maps to OK with its result text. Any of the seven listed SDK exceptions maps to ERROR with the
 * text from getErrorString, and any other Exception maps to ERROR with the text from
 * getGenericErrorString. The response is logged at debug level whichever path is taken.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.regret;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerNotSupportedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerTimeoutException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToRegret;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToRegretResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RegretService implements the logic for regretting events.
 *
 */
public class RegretService implements SdkService {

    /**
     * Logger for the class found through the method-handle lookup, handed out by getLogger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final ICGCashChangerService sdk;
    private final CashGuardStateRegistry stateRegistry;
    private final TranslationService translationService;

    public RegretService(ICGCashChangerService sdk, CashGuardStateRegistry stateRegistry, TranslationService translationService) {
        this.sdk = sdk;
        this.stateRegistry = stateRegistry;
        this.translationService = translationService;
    }

    @Override
    public CashGuardStateRegistry getStateRegistry() {
        return this.stateRegistry;
    }

    @Override
    public TranslationService getTranslationService() {
        return this.translationService;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    /**
     * Regretting a request
     *
     * @param attemptToRegret the details of the attempt to regret an action
     * @return results of the regret
     */
    public AttemptToRegretResponse regret(AttemptToRegret attemptToRegret) {

        // The scoped values are read before the try, so the success path and both catch paths
        // build the response with the same identity fields.
        var businessUnitId = BusinessUnitId.getScopedValue();
        var sessionId = SessionId.getScopedValue();
        var workstationId = WorkstationId.getScopedValue();
        var countryCode = CountryCode.getScopedValue();
        // The log shows null only when a Throwable that is not an Exception leaves the try; that
        // Throwable then propagates past the finally.
        AttemptToRegretResponse attemptToRegretResponse = null;

        try {
            // The OK response is built only after this call returns normally, so any exception it
            // throws skips straight to a catch.
            sdk.regret(0);
            attemptToRegretResponse = attemptToRegretResponse(countryCode, businessUnitId, workstationId, sessionId);
        } catch (CashChangerBusyException | CashChangerErrorException | CashChangerInputParamErrorException |
                 CashChangerClosedException | CashChangerTimeoutException | CashChangerSendFailedException |
                 CashChangerNotSupportedException e) {
            // The text comes from getErrorString rather than the generic message.
            attemptToRegretResponse = notAttemptToRegretResponse(countryCode, businessUnitId, workstationId, sessionId, getErrorString(e));
        } catch (Exception e) {
            // This catch only sees exceptions outside the multi-catch above, because Java tries
            // the catch clauses in order. Unexpected failures therefore become an ERROR response
            // instead of propagating.
            attemptToRegretResponse = notAttemptToRegretResponse(countryCode, businessUnitId, workstationId, sessionId, getGenericErrorString(e));
        } finally {
            // The finally block logs success and failure responses alike, after the catch clauses
            // have set the variable.
            LOG.debug("Result of attempt to regret: {}", attemptToRegretResponse);
        }

        return attemptToRegretResponse;
    }

    /**
     * Builds an ERROR response with text supplied by the caller. It can be static because the text
     * arrives ready-made, while the OK variant must be an instance method to call getResultText.
     */
    private static AttemptToRegretResponse notAttemptToRegretResponse(CountryCode countryCode, BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId, String resultText) {
        return createAttemptToRegretResponse(countryCode, businessUnitId, workstationId, sessionId, ResultCode.ERROR, resultText);
    }

    private AttemptToRegretResponse attemptToRegretResponse(CountryCode countryCode, BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId) {
        return createAttemptToRegretResponse(countryCode, businessUnitId, workstationId, sessionId, ResultCode.OK, getResultText(ResultCode.OK));
    }

    /**
     * Both variants end in this one constructor call, which keeps the argument order country,
     * business unit, workstation, session, code, text.
     */
    private static AttemptToRegretResponse createAttemptToRegretResponse(CountryCode countryCode, BusinessUnitId businessUnitId, WorkstationId workstationId, SessionId sessionId, ResultCode resultCode, String resultText) {
        return new AttemptToRegretResponse(
                countryCode,
                businessUnitId,
                workstationId,
                sessionId,
                resultCode,
                resultText
        );
    }
}
