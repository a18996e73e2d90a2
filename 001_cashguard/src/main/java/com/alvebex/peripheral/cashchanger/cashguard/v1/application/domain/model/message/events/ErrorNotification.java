package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;

/** An error reported by the cash changer. */
public record ErrorNotification(
    CountryCode countryCode,
    BusinessUnitId businessUnitId,
    WorkstationId workstationId,
    DeviceType deviceType,
    SessionId sessionId,
    String errorCode,
    String errorMessage)
    implements DomainNotification {}
