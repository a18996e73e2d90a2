/*
 * Copies a request's context into either log labels or a chain of scoped-value bindings. The
 * context is the correlation, tenant and session ids plus the source's country code, business
 * unit, workstation and device type. The request handlers call setLabelsFromSource first and then
 * run their work inside the carrier that setScopeFromSource returns.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.logging.LogLabels;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.TenantId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;

public final class ScopedValueHelper {
  private ScopedValueHelper() {}

  public static void setLabelsFromSource(
      LogLabels labels, TenantId tenantId, SessionId sessionId, Common.Source source) {
    // The correlation id is read from the current scoped binding, not from a parameter. The caller
    // must already be inside a scope that binds SCOPED_CORRELATION_ID; the handlers bind the
    // envelope's id before calling.
    labels
        .correlationId(CorrelationId.getScopedValue().value())
        .tenantId(tenantId.value())
        .countryCode(source.getCountryCode())
        .businessUnitId(source.getBusinessUnitId())
        .workstationId(source.getWorkstationId())
        .sessionId(sessionId.value())
        .deviceType(source.getDeviceType());
  }

  /**
   * Returns a carrier without binding anything yet. The values become visible only to code run
   * through it, and vanish when that run returns; the raw source fields are wrapped with each
   * type's of factory.
   */
  public static ScopedValue.Carrier setScopeFromSource(
      CorrelationId correlationId, TenantId tenantId, SessionId sessionId, Common.Source source) {
    return ScopedValue.where(CorrelationId.SCOPED_CORRELATION_ID, correlationId)
        .where(TenantId.SCOPED_TENANT_ID, tenantId)
        .where(CountryCode.SCOPED_COUNTRY_CODE, CountryCode.of(source.getCountryCode()))
        .where(BusinessUnitId.SCOPED_BUSINESS_UNIT_ID, BusinessUnitId.of(source.getBusinessUnitId()))
        .where(WorkstationId.SCOPED_WORKSTATION_ID, WorkstationId.of(source.getWorkstationId()))
        .where(SessionId.SCOPED_SESSION_ID, sessionId)
        .where(DeviceType.SCOPED_DEVICE_TYPE, DeviceType.of(source.getDeviceType()));
  }
}
