/*
 * Wraps a business unit id string. Jackson writes it as the bare string and rebuilds it through
 * of. A scoped value carries it for one request, and getScopedValue reads the current binding
 * without throwing.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The business unit id as a value; it is bound per request in {@link #SCOPED_BUSINESS_UNIT_ID}.
 *
 * @param value the id
 */
public record BusinessUnitId(@JsonValue String value) {

  public static final ScopedValue<BusinessUnitId> SCOPED_BUSINESS_UNIT_ID = ScopedValue.newInstance();

  @JsonCreator
  public static BusinessUnitId of(String value) {
    return new BusinessUnitId(value);
  }

  /**
   * The value bound for the current request.
   *
   * @return the bound value, or null when none is bound
   */
  public static BusinessUnitId getScopedValue() {
    // Checking isBound first avoids the NoSuchElementException that get throws when no binding is
    // in scope.
    return SCOPED_BUSINESS_UNIT_ID.isBound() ? SCOPED_BUSINESS_UNIT_ID.get() : null;
  }

  @Override
  public String toString() {
    return value;
  }
}
