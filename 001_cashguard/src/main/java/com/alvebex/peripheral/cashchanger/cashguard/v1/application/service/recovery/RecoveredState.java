/*
 * Plain bean holding the snapshot that RecoveryService writes as JSON and reads back: main state,
 * open sub state, session id, the CashGuardState, and the dispensed and deposited totals. Jackson
 * creates it through the implicit no-argument constructor and fills it through the setters.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.recovery;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardState;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine.MainState;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine.OpenSubState;

public class RecoveredState {

    private MainState mainState;
    private OpenSubState openSubState;
    /**
     * Kept as a raw string; RecoveryService wraps it with SessionId.of when it restores the
     * session.
     */
    private String sessionId;
    private CashGuardState cashGuardState;
    /**
     * If the JSON lacks either amount, the int stays 0, and recovery then passes 0 to
     * incrementAmounts.
     */
    private int amountDispensed;
    private int amountDeposited;

    public MainState getMainState() {
        return mainState;
    }

    public void setMainState(MainState mainState) {
        this.mainState = mainState;
    }

    public CashGuardState getCashGuardState() {
        return cashGuardState;
    }

    public void setCashGuardState(CashGuardState cashGuardState) {
        this.cashGuardState = cashGuardState;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public OpenSubState getOpenSubState() {
        return openSubState;
    }

    public void setOpenSubState(OpenSubState openSubState) {
        this.openSubState = openSubState;
    }

    public int getAmountDispensed() {
        return amountDispensed;
    }

    public void setAmountDispensed(int amountDispensed) {
        this.amountDispensed = amountDispensed;
    }

    public int getAmountDeposited() {
        return amountDeposited;
    }

    public void setAmountDeposited(int amountDeposited) {
        this.amountDeposited = amountDeposited;
    }
}
