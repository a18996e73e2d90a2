/*
 * Adds the same three labels, the business unit, workstation and tenant ids fixed at construction,
 * to every log entry this process writes.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.alvebex.logging.logback.LogEntry;
import com.alvebex.logging.logback.LogEntryEnhancer;

public class DeviceIdentityEnhancer implements LogEntryEnhancer {

  private final String businessUnitId;
  private final String workstationId;
  private final String tenantId;

  public DeviceIdentityEnhancer(String businessUnitId, String workstationId, String tenantId) {
    this.businessUnitId = businessUnitId;
    this.workstationId = workstationId;
    this.tenantId = tenantId;
  }

  @Override
  public void enhance(LogEntry.Builder builder, ILoggingEvent ev) {
    // The label keys are fixed strings, so log queries can filter on them.
    builder
        .addLabel("Business-Unit-Id", businessUnitId)
        .addLabel("Workstation-Id", workstationId)
        .addLabel("Tenant-Id", tenantId);
  }
}
