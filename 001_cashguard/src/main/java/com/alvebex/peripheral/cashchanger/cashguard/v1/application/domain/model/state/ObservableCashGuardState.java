/*
 * Wraps a CashGuardState and forwards every call to it, telling the session listener after most
 * writes so observers can react. Reads pass straight through and do not notify. The warning-level
 * and pay-in-from-exchange setters write without notifying. The registry builds a new wrapper on
 * each lookup, so several wrappers may share one state and see the same values.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.FifoSet;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.DomainRequest;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.DomainResponse;

import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ObservableCashGuardState {

    /**
     * May be null; notifyObservers then does nothing.
     */
    private final CashGuardSessionListener sessionListener;

    private final CashGuardState delegate;

    public ObservableCashGuardState(CashGuardState delegate, CashGuardSessionListener sessionListener) {
        this.sessionListener = sessionListener;
        this.delegate = delegate;
    }

    /**
     * Notification follows the write, so a listener that reads the state on this call sees the new
     * request.
     */
    public void setActiveRequest(DomainRequest activeRequest) {
        delegate.setActiveRequest(activeRequest);
        notifyObservers();
    }

    /**
     * The listener is told once, after the response, the history and the current id have all been
     * updated.
     */
    public void setActiveResponse(DomainResponse activeResponse, CorrelationId correlationId) {
        delegate.setActiveResponse(activeResponse, correlationId);
        notifyObservers();
    }

    public void setCorrelationId(CorrelationId correlationId) {
        delegate.setCorrelationId(correlationId);
        notifyObservers();
    }

    /**
     * Replaces the delegate's counter object, so a counter fetched before this call no longer
     * tracks the state.
     */
    public void setAmountInserted(AtomicInteger amountInserted) {
        delegate.setAmountInserted(amountInserted);
        notifyObservers();
    }

    public void setLocale(AtomicReference<Locale> locale) {
        delegate.setLocale(locale);
        notifyObservers();
    }

    public void setCurrency(AtomicReference<Currency> currency) {
        delegate.setCurrency(currency);
        notifyObservers();
    }

    /**
     * Sets both login fields before a single notification, so the listener is called only after
     * both are in place.
     */
    public void setLoginInfo(AtomicReference<String> cashierId, AtomicReference<WorkstationId> workstationId) {
        delegate.setCashierId(cashierId);
        delegate.setWorkstationId(workstationId);
        notifyObservers();
    }

    private void notifyObservers() {
        if (sessionListener != null) {
            sessionListener.onStateChanged();
        }
    }

    /**
     * Exposes the wrapped state; writes made directly through it bypass notification.
     */
    public CashGuardState getDelegate() {
        return delegate;
    }

    public DomainResponse getActiveResponse() {
        return delegate.getActiveResponse();
    }

    public DomainResponse getResponse(CorrelationId correlationId) {
        return delegate.getResponse(correlationId);
    }

    /**
     * The delegate creates this holder in its constructor and never replaces it, so the result is
     * the time of the latest setActiveRequest, or null before the first.
     */
    public Date getActiveRequestTime() {
        if(delegate.getActiveRequestTime() != null){
            return delegate.getActiveRequestTime().get();
        }
        return null;
    }


    public CorrelationId getCorrelationId() {
        return delegate.getCorrelationId();
    }

    public AtomicInteger getAmountDispensed() {
        return delegate.getAmountDispensed();
    }

    public void setAmountDispensed(AtomicInteger amountDispensed) {
        delegate.setAmountDispensed(amountDispensed);
        notifyObservers();
    }

    public AtomicInteger getAmountDeposited() {
        return delegate.getAmountDeposited();
    }

    public void setAmountDeposited(AtomicInteger amountDeposited) {
        delegate.setAmountDeposited(amountDeposited);
        notifyObservers();
    }

    public AtomicInteger getAmountInserted() {
        return delegate.getAmountInserted();
    }

    public Locale getLocale() {
        return delegate.getLocale();
    }

    public Currency getCurrency() {
        return delegate.getCurrency();
    }

    public String getCashierId() {
        return delegate.getCashierId();
    }

    public FifoSet<CorrelationId> getHistoricalCorrelationIds() {
        return delegate.getHistoricalCorrelationIds();
    }

    /**
     * Unlike most setters here, this one does not notify the listener.
     */
    public void setShouldSendCashWarningLevel(boolean shouldSendCashWarningLevel) {
        delegate.setShouldSendCashWarningLevel(shouldSendCashWarningLevel);
    }

    public boolean getShouldSendCashWarningLevel() {
        return delegate.getShouldSendCashWarningLevel();
    }

    public boolean getIsPayInEnabledFromExchangeFlow() {
        return delegate.getIsPayInEnabledFromExchangeFlow();
    }

    /**
     * Also writes without notifying the listener.
     */
    public void setIsPayInEnabledFromExchangeFlow(boolean isPayInEnabledFromExchangeFlow) {
        delegate.setIsPayInEnabledFromExchangeFlow(isPayInEnabledFromExchangeFlow);
    }

    public Boolean getIsHwEnabled() {
        return delegate.getIsHwEnabled();
    }

    /**
     * Passing null clears the flag back to unset before the listener is notified.
     */
    public void setIsHwEnabled(Boolean isHwEnabled) {
        delegate.setIsHwEnabled(isHwEnabled);
        notifyObservers();
    }

    public boolean isConnectorBusy() {
        return delegate.isConnectorBusy();
    }

    /**
     * Takes a Boolean that is unboxed for the delegate, so null throws NullPointerException before
     * any notification.
     */
    public void setConnectorBusy(Boolean connectorBusy) {
        delegate.setConnectorBusy(connectorBusy);
        notifyObservers();
    }

}
