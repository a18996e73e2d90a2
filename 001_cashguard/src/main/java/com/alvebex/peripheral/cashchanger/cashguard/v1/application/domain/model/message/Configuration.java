package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;

/**
 * The cash changer's configuration string for one workstation.
 *
 * @param countryCode country
 * @param businessUnitId business unit
 * @param workstationId workstation
 * @param config the configuration string handed to the SDK
 */
public record Configuration(
    CountryCode countryCode, BusinessUnitId businessUnitId, WorkstationId workstationId,
    String config) {}
