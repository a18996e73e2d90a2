/*
 * Outbound port for persisting configurations. saveConfig reports success as a boolean, and
 * loadConfig looks a configuration up by country code, business unit and workstation taken
 * together.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.out;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.Configuration;

public interface ManagingConfigurationPort {

  boolean saveConfig(Configuration configuration);

  Configuration loadConfig(
      CountryCode countryCode, BusinessUnitId businessUnitId, WorkstationId workstationId);
}
