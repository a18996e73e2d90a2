package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import java.util.Currency;

/**
 * The level warning for one denomination.
 *
 * @param denomination the denomination in cents
 * @param currency its currency
 * @param warningLevelDomain the level reached
 * @param delta how many notes or coins, where the device tells
 * @param sessionId the session it was reported in
 */
public record CashLevelWarningObject(
    Integer denomination,
    Currency currency,
    WarningLevelDomain warningLevelDomain,
    Integer delta,
    SessionId sessionId)
    implements DomainNotification {}
