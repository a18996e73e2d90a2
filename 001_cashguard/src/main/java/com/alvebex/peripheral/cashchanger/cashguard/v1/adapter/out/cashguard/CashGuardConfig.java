/*
 * Immutable configuration holding the address string used to reach the device.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard;

public record CashGuardConfig(String deviceAddress) {}
