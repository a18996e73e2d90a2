/*
 * Handles a regret request for the cash changer. A request from the wrong session gets an ERROR
 * reply and a busy device gets a BUSY reply, both built locally. Otherwise the request is stored
 * as the active request in the shared state, handed to RegretService, and its response is stored
 * with the current scoped correlation id. The state registry and translation service given to the
 * constructor come back out through getStateRegistry and getTranslationService.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.regret;

import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.CashGuardService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToRegret;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToRegretResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingRegrets;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

/**
 * The CashGuardRegretService processing the regret of commands using a regret service.
 *
 * @see ForManagingRegrets
 */
public class CashGuardRegretService implements ForManagingRegrets, CashGuardService {

    private final CashGuardStateRegistry stateRegistry;
    private final RegretService regretService;
    private final TranslationService translationService;

    /**
     * Constructor
     *
     * @param stateRegistry      the state registry
     * @param regretService      the regret service
     * @param translationService the translator
     */
    public CashGuardRegretService(CashGuardStateRegistry stateRegistry, RegretService regretService, TranslationService translationService) {
        this.stateRegistry = stateRegistry;
        this.regretService = regretService;
        this.translationService = translationService;
    }

    @Override
    public AttemptToRegretResponse regret(AttemptToRegret attemptToRegret) {
        // The session check runs before the busy check, so a wrong session gets ERROR even while
        // the device is busy. Neither early return writes to the shared state.
        if (isWrongSession()) {
            return generateRegretResponse(ResultCode.ERROR);
        }
        if (isDeviceBusy()) {
            return generateRegretResponse(ResultCode.BUSY);
        }
        // The request is stored before the device call and the response after it, so the state
        // shows the request as active while the regret runs. RegretService.regret catches
        // Exception and turns it into an ERROR response, so such failures still reach
        // setActiveResponse.
        getState().setActiveRequest(attemptToRegret);
        AttemptToRegretResponse attemptToRegretResponse = regretService.regret(attemptToRegret);
        getState().setActiveResponse(attemptToRegretResponse, CorrelationId.getScopedValue());
        return attemptToRegretResponse;
    }

    /**
     * Builds a reply without any device call. The identity fields come from the values scoped to
     * the current call, and the text is the result text for the given code.
     */
    private AttemptToRegretResponse generateRegretResponse(ResultCode resultCode) {
        return new AttemptToRegretResponse(
                CountryCode.getScopedValue(),
                BusinessUnitId.getScopedValue(),
                WorkstationId.getScopedValue(),
                SessionId.getScopedValue(),
                resultCode,
                getResultText(resultCode)
        );
    }

    @Override
    public CashGuardStateRegistry getStateRegistry() {
        return stateRegistry;
    }

    @Override
    public TranslationService getTranslationService() {
        return this.translationService;
    }
}
