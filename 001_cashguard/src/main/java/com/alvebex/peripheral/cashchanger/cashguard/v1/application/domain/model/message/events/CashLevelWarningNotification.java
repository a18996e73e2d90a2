package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import java.util.List;

/** The level warnings gathered for a device. */
public record CashLevelWarningNotification(
    CountryCode countryCode,
    BusinessUnitId businessUnitId,
    WorkstationId workstationId,
    DeviceType deviceType,
    SessionId sessionId,
    List<CashLevelWarningObject> cashLevelWarningObjects)
    implements DomainNotification {}
