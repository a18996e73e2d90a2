/*
 * Stand-in for the maker's gRPC router library (not available here): marks a device identity.
 */
package com.alvebex.grpc.router;

public interface DeviceIdentity {}
