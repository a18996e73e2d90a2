package com.alvebex.peripheral.javapos;

/**
 * Information of a peripheral.
 *
 * @param deviceControlDescription description of the device control for the concrete peripheral.
 * @param deviceControlVersion version of the device control for the concrete peripheral.
 * @param deviceServiceDescription description of the device service for the concrete peripheral.
 * @param deviceServiceVersion version of the device service for the concrete peripheral.
 * @param physicalDeviceName name of the physical peripheral.
 * @param physicalDeviceDescription description of the physical peripheral.
 */
public record PeripheralInfo(
    String deviceControlDescription,
    int deviceControlVersion,
    String deviceServiceDescription,
    int deviceServiceVersion,
    String physicalDeviceName,
    String physicalDeviceDescription) {}
