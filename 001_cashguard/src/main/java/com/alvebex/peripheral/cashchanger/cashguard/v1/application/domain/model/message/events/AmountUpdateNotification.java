package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import java.util.Currency;

/** The amount inserted so far in a session. */
public record AmountUpdateNotification(
    CountryCode countryCode,
    BusinessUnitId businessUnitId,
    WorkstationId workstationId,
    DeviceType deviceType,
    SessionId sessionId,
    Currency currency,
    Integer amount)
    implements DomainNotification {}
