package com.alvebex.peripheral.javapos;

/** Peripheral service interface. */
public interface PeripheralService {
  /**
   * Get peripheral info.
   *
   * @return info.
   */
  PeripheralInfo getPeripheralInfo();

  /**
   * Get health text.
   *
   * @return text.
   */
  String getHealthText();

  /** Release the device. */
  void releaseDevice();
}
