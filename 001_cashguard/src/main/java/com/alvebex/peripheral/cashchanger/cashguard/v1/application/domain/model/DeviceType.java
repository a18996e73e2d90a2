/*
 * Wraps a device type string. Jackson serializes it as the bare string through @JsonValue and
 * rebuilds it through of, and the scoped value carries it through one request.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The device type id as a value; it is bound per request in {@link #SCOPED_DEVICE_TYPE}.
 *
 * @param value the id
 */
public record DeviceType(@JsonValue String value) {

  public static final ScopedValue<DeviceType> SCOPED_DEVICE_TYPE = ScopedValue.newInstance();

  @JsonCreator
  public static DeviceType of(String value) {
    return new DeviceType(value);
  }

  /**
   * The value bound for the current request.
   *
   * @return the bound value, or null when none is bound
   */
  public static DeviceType getScopedValue() {
    // Returns null instead of throwing when nothing is bound for the current call.
    return SCOPED_DEVICE_TYPE.isBound() ? SCOPED_DEVICE_TYPE.get() : null;
  }

  @Override
  public String toString() {
    return value;
  }
}
