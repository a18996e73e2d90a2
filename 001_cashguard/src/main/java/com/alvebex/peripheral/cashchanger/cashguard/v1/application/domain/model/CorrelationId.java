/*
 * Holds a correlation id string that Jackson writes and reads as a plain string. Its scoped value
 * carries the id for the current request to any code that reads it through getScopedValue.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The correlation id as a value; it is bound per request in {@link #SCOPED_CORRELATION_ID}.
 *
 * @param value the id
 */
public record CorrelationId(@JsonValue String value) {

  public static final ScopedValue<CorrelationId> SCOPED_CORRELATION_ID = ScopedValue.newInstance();

  @JsonCreator
  public static CorrelationId of(String value) {
    return new CorrelationId(value);
  }

  /**
   * The value bound for the current request.
   *
   * @return the bound value, or null when none is bound
   */
  public static CorrelationId getScopedValue() {
    // Returns null rather than throwing when the caller runs outside any binding.
    return SCOPED_CORRELATION_ID.isBound() ? SCOPED_CORRELATION_ID.get() : null;
  }

  @Override
  public String toString() {
    return value;
  }
}
