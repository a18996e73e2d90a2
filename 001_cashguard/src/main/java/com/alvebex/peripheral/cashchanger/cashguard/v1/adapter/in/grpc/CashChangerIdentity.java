/*
 * Pairs a tenant id with a request's protobuf Source to identify one cash changer device. The
 * identity string joins tenant, country code, business unit, workstation and device type with
 * slashes, and toString returns the same text. deviceMDC carries the same five values in the same
 * order. The typed getters wrap single Source fields in domain value types.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.grpc.router.DeviceMDC;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.TenantId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;

public record CashChangerIdentity(TenantId tenantId, Common.Source source)
    implements DeviceIdentity, com.alvebex.grpc.router.DeviceIdentity {

  @Override
  public String identity() {
    // Example: tenant "t1", country "SE", business unit "42", workstation "3" and device type "cg"
    // give "t1/SE/42/3/cg". An unset protobuf string field reads as empty and leaves an empty
    // segment, as in "t1/SE//3/cg". A null tenantId throws NullPointerException.
    return String.join(
        "/",
        tenantId.value(),
        source.getCountryCode(),
        source.getBusinessUnitId(),
        source.getWorkstationId(),
        source.getDeviceType());
  }

  public DeviceMDC deviceMDC() {
    return new DeviceMDC(
        tenantId.value(),
        source.getCountryCode(),
        source.getBusinessUnitId(),
        source.getWorkstationId(),
        source.getDeviceType());
  }

  public String getTenantId() {
    return tenantId.value();
  }

  public String getDeviceType() {
    return source.getDeviceType();
  }

  @Override
  public String toString() {
    return identity();
  }

  public CountryCode getCountryCode() {
    return CountryCode.of(source.getCountryCode());
  }

  public BusinessUnitId getBusinessUnitId() {
    return BusinessUnitId.of(source.getBusinessUnitId());
  }

  public WorkstationId getWorkstationId() {
    return WorkstationId.of(source.getWorkstationId());
  }

  public DeviceType getDeviceTypeType() {
    return DeviceType.of(source.getDeviceType());
  }
}
