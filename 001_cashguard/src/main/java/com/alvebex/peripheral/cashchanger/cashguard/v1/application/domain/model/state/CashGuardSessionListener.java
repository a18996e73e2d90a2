/*
 * Callback for reporting a changed cash-changer state or an ended session.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state;

public interface CashGuardSessionListener {
    void onStateChanged();

    void onSessionEnded();
}
