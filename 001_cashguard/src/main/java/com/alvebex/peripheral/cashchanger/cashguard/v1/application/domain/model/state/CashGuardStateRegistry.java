/*
 * Keeps the session-to-state map and hands out ObservableCashGuardState wrappers that report
 * changes to one shared listener. A login request for an unknown session discards every existing
 * state. The new state then takes over the deposit and dispense totals gathered by
 * incrementAmounts since the last reset or login. Lookups that assume a single session throw when
 * there are none or several. The listener may be null, and notifications are then skipped.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class CashGuardStateRegistry {

    Map<SessionId, CashGuardState> states;
    /**
     * Running totals added by incrementAmounts; a login moves them into the new state and zeroes
     * them here.
     */
    private final AtomicInteger amountDispensed = new AtomicInteger(0);
    private final AtomicInteger amountDeposited = new AtomicInteger(0);
    ReentrantLock lock = new ReentrantLock();

    CashGuardSessionListener sessionListener;

    public CashGuardStateRegistry(Map<SessionId, CashGuardState> states, CashGuardSessionListener sessionListener) {
        this.states = states;
        this.sessionListener = sessionListener;
    }

    /**
     * For an unknown id with isLoginRequest true, this clears the map and builds a fresh seeded
     * state; for example, after incrementAmounts(500, 200) the new state starts with 500 deposited
     * and 200 dispensed, and both registry totals drop to 0. An unknown id without a login returns
     * null. Each call returns a new wrapper around the same stored state.
     */
    public ObservableCashGuardState getState(SessionId sessionId, boolean isLoginRequest) {
        lock.lock();
        try {
            CashGuardState state = states.get(sessionId);

            if (state == null && isLoginRequest){

                states.clear();

                state = new CashGuardState();
                // getAndSet reads and zeroes in one atomic step, so an amount added at the same
                // moment lands either in this state or in the registry total, not in both.
                state.setAmountDeposited(new AtomicInteger(amountDeposited.getAndSet(0)));
                state.setAmountDispensed(new AtomicInteger(amountDispensed.getAndSet(0)));
                states.put(sessionId, state);

                return new ObservableCashGuardState(state, sessionListener);
            } else if(state == null) {
                return null;
            }
            return new ObservableCashGuardState(state, sessionListener);
        } finally {
            lock.unlock();
        }
    }

    public ObservableCashGuardState getState(SessionId sessionId) {

        return this.getState(sessionId, false);
    }

    public ObservableCashGuardState getState() {
        lock.lock();
        try {
            if(this.states.size()==1){
                return new ObservableCashGuardState(this.states.values().iterator().next(), this.sessionListener);
            }else if(this.states.size()>1){
                throw new IllegalStateException("Multiple states found");
            }else{
                throw new IllegalStateException("No state found");
            }
        } finally {
            lock.unlock();
        }
    }


    public SessionId getSessionId() {
        lock.lock();
        try {
            if(this.states.size()==1){
                return this.states.keySet().iterator().next();
            }else if(this.states.size()>1){
                throw new IllegalStateException("Multiple session IDs found");
            }else{
                throw new IllegalStateException("No state found");
            }
        } finally {
            lock.unlock();
        }
    }

    public void setState(SessionId sessionId, CashGuardState cashGuardState) {

        states.put(sessionId, cashGuardState);
    }

    public void removeState(SessionId sessionId) {

        states.remove(sessionId);
    }

    /**
     * Adds to the registry totals, not to any session's counters, then notifies the listener.
     */
    public void incrementAmounts(int currentAmountDeposited, int currentAmountDispensed) {

        this.amountDeposited.addAndGet(currentAmountDeposited);
        this.amountDispensed.addAndGet(currentAmountDispensed);

        if (sessionListener != null) {
            sessionListener.onStateChanged();
        }

    }

    public AtomicInteger getAmountDispensed() {
        return amountDispensed;
    }

    public AtomicInteger getAmountDeposited() {
        return amountDeposited;
    }

    public void resetAmounts() {
        this.amountDeposited.set(0);
        this.amountDispensed.set(0);

        if (sessionListener != null) {
            sessionListener.onStateChanged();
        }
    }

    public void endSession() {
        if (sessionListener != null) {
            sessionListener.onSessionEnded();
        }
    }
}
