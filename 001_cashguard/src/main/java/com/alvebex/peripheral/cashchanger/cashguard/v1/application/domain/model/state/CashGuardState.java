/*
 * Holds the mutable per-session state of the cash-changer connector: the active and previous
 * request and response, a busy flag, the correlation history, the running amounts, and the locale,
 * currency and login details. Most values sit in atomic holders, so single reads and writes can be
 * shared across threads. Setting a request or response first moves the current one into the
 * matching previous slot. Each stored response is also indexed by its correlation id for later
 * lookup. Several setters swap in a new holder object instead of updating the old one, so a holder
 * fetched earlier no longer reflects the state.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.FifoSet;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.DomainRequest;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.DomainResponse;

import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents the state of the CashGuard component.
 * <p>
 * It is used to keep track of active requests and their responses.
 */
public class CashGuardState {

    private final AtomicReference<DomainRequest> activeRequest;
    /**
     * Time of the last setActiveRequest call; empty until the first request.
     */
    private final AtomicReference<Date> activeRequestTime;
    /**
     * Cleared on every new active request, so a busy mark applies only to the request now being
     * handled.
     */
    private final AtomicBoolean connectorBusy;
    private final AtomicReference<DomainRequest> previousRequest;
    private final AtomicReference<DomainResponse> activeResponse;
    private final AtomicReference<DomainResponse> previousResponse;
    private final AtomicReference<CorrelationId> correlationId;
    /**
     * Ids of stored responses; whether an id is in here decides which entries historicalResponses
     * keeps.
     */
    private final FifoSet<CorrelationId> historicalCorrelationIds;
    /**
     * The last response stored under each id in the history; ids evicted from it are dropped.
     */
    private final Map<CorrelationId, DomainResponse> historicalResponses = new HashMap<>();
    /**
     * Starts as English; currency, cashier and workstation start empty and read as null until set.
     */
    private AtomicReference<Locale> locale;
    private AtomicReference<Currency> currency;
    private AtomicInteger amountDispensed;
    private AtomicInteger amountDeposited;
    private AtomicInteger amountInserted;
    private AtomicReference<String> cashierId;
    private AtomicReference<WorkstationId> workstationId;
    private AtomicBoolean shouldSendCashWarningLevel = new AtomicBoolean(false);

    private AtomicBoolean isPayInEnabledFromExchangeFlow = new AtomicBoolean(false);

    /**
     * Null until setIsHwEnabled is given a value, so a null read means no value has been set,
     * which is distinct from false.
     */
    private AtomicBoolean isHwEnabled;


    public CashGuardState() {
        activeRequest = new AtomicReference<DomainRequest>();
        activeRequestTime = new AtomicReference<Date>();
        connectorBusy = new AtomicBoolean(false);
        previousRequest = new AtomicReference<DomainRequest>();
        activeResponse = new AtomicReference<DomainResponse>();
        previousResponse = new AtomicReference<DomainResponse>();
        correlationId = new AtomicReference<CorrelationId>();

        amountDispensed = new AtomicInteger(0);
        amountDeposited = new AtomicInteger(0);
        amountInserted = new AtomicInteger(0);
        locale = new AtomicReference<>(Locale.ENGLISH);
        currency = new AtomicReference<>();
        cashierId = new AtomicReference<>();
        workstationId = new AtomicReference<>();
        historicalCorrelationIds = new FifoSet<>();

        isHwEnabled=null;
    }

    /**
     * Moves the current request into previousRequest before replacing it, so only one earlier
     * request is kept. For example, after requests A then B, previous is A and active is B. It
     * also stamps the time and clears the busy flag.
     */
    public void setActiveRequest(DomainRequest activeRequest) {
        this.previousRequest.set(this.activeRequest.get());
        this.activeRequest.set(activeRequest);

        this.activeRequestTime.set(new Date());
        connectorBusy.set(false);
    }

    public DomainRequest getActiveRequest() {
        return activeRequest.get();
    }

    /**
     * Returns the live holder, so the caller sees later stamps and can also change it.
     */
    public AtomicReference<Date> getActiveRequestTime() {
        return activeRequestTime;
    }

    public void setConnectorBusy(boolean isBusy) {
        connectorBusy.set(isBusy);
    }

    public boolean isConnectorBusy() {
        return connectorBusy.get();
    }

    /**
     * Moves the active response into previousResponse, records the id in the history, stores the
     * response under that id and then makes the id current. Storing the same id twice overwrites
     * its earlier response.
     */
    public void setActiveResponse(DomainResponse activeResponse, CorrelationId correlationId) {
        this.previousResponse.set(this.activeResponse.get());
        this.activeResponse.set(activeResponse);

        historicalCorrelationIds.add(correlationId);
        // The map is locked on itself here and in getResponse, because HashMap does not guard
        // concurrent access.
        synchronized (historicalResponses) {
            historicalResponses.put(correlationId, activeResponse);
            // Drops map entries whose id is no longer in historicalCorrelationIds, so right after
            // this step the map has no more entries than that set.
            historicalResponses.keySet().removeIf(id -> !historicalCorrelationIds.contains(id));
        }

        this.correlationId.set(correlationId);
    }

    /**
     * The response last stored under the id, or null when the id is not in the history.
     */
    public DomainResponse getResponse(CorrelationId correlationId) {
        synchronized (historicalResponses) {
            return historicalResponses.get(correlationId);
        }
    }

    public DomainResponse getActiveResponse() {
        return activeResponse.get();
    }

    /**
     * Changes the current id without touching the history or the stored responses.
     */
    public void setCorrelationId(CorrelationId correlationId) {
        this.correlationId.set(correlationId);
    }

    public CorrelationId getCorrelationId() {
        return correlationId.get();
    }

    /**
     * Returns the holder itself, not its value.
     */
    public AtomicReference<DomainRequest> getPreviousRequest() {
        return previousRequest;
    }

    public AtomicReference<DomainResponse> getPreviousResponse() {
        return previousResponse;
    }

    /**
     * Replaces the counter object rather than its value, so a counter obtained earlier from
     * getAmountDispensed keeps counting separately. The registry uses this to give a new login its
     * own counter.
     */
    public void setAmountDispensed(AtomicInteger amountDispensed) {
        this.amountDispensed = amountDispensed;
    }

    public AtomicInteger getAmountDispensed() {
        return amountDispensed;
    }

    public AtomicInteger getAmountDeposited() {
        return amountDeposited;
    }

    public void setAmountDeposited(AtomicInteger amountDeposited) {
        this.amountDeposited = amountDeposited;
    }

    public AtomicInteger getAmountInserted() {
        return amountInserted;
    }

    public void setAmountInserted(AtomicInteger amountInserted) {
        this.amountInserted = amountInserted;
    }

    public Locale getLocale() {
        return locale.get();
    }

    /**
     * Swaps the holder, and getLocale reads whichever holder is installed, so passing null makes
     * getLocale throw NullPointerException.
     */
    public void setLocale(AtomicReference<Locale> locale) {
        this.locale = locale;
    }

    public Currency getCurrency() {
        return currency.get();
    }

    public void setCurrency(AtomicReference<Currency> currency) {
        this.currency = currency;
    }

    public void setCashierId(AtomicReference<String> cashierId) {
        this.cashierId = cashierId;
    }

    public String getCashierId() {
        return cashierId.get();
    }

    public void setWorkstationId(AtomicReference<WorkstationId> workstationId) {
        this.workstationId = workstationId;
    }

    public WorkstationId getWorkstationId() {
        return workstationId.get();
    }

    public FifoSet<CorrelationId> getHistoricalCorrelationIds() {
        return historicalCorrelationIds;
    }

    /**
     * Each call installs a new AtomicBoolean instead of setting the existing one.
     */
    public void setShouldSendCashWarningLevel(boolean shouldSendCashWarningLevel) {
        this.shouldSendCashWarningLevel = new AtomicBoolean(shouldSendCashWarningLevel);
    }

    public boolean getShouldSendCashWarningLevel() {
        return shouldSendCashWarningLevel.get();
    }

    public boolean getIsPayInEnabledFromExchangeFlow() {
        return isPayInEnabledFromExchangeFlow.get();
    }

    public void setIsPayInEnabledFromExchangeFlow(boolean isPayInEnabledFromExchangeFlow) {
        this.isPayInEnabledFromExchangeFlow = new AtomicBoolean(isPayInEnabledFromExchangeFlow);
    }

    /**
     * Returns null when no value has been set or after it was cleared with null; otherwise returns
     * the stored flag.
     */
    public Boolean getIsHwEnabled() {
        if(isHwEnabled==null){
            return null;
        }
        return isHwEnabled.get();
    }

    public void setIsHwEnabled(Boolean isHwEnabled) {
        if(isHwEnabled==null){
            this.isHwEnabled=null;
        }else{
            this.isHwEnabled = new AtomicBoolean(isHwEnabled);
        }
    }
}
