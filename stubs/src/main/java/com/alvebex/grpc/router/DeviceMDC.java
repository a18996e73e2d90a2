/*
 * Stand-in for the maker's gRPC router library (not available here): a device's log labels.
 */
package com.alvebex.grpc.router;

public record DeviceMDC(
    String tenantId, String countryCode, String businessUnitId, String workstationId,
    String deviceType) {}
