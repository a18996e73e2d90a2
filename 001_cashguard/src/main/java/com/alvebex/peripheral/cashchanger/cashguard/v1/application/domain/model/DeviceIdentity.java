/*
 * Declares a single accessor that returns a device's string identity.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model;

/** Names one connected device; notifications are kept per identity. */
public interface DeviceIdentity {

  String identity();
}
