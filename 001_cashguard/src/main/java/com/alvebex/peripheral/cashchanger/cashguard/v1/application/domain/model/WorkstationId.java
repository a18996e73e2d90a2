/*
 * Wraps a workstation id string that Jackson writes and reads as the bare string. Its scoped value
 * lets request-handling code read the workstation bound for the current call.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The workstation id as a value; it is bound per request in {@link #SCOPED_WORKSTATION_ID}.
 *
 * @param value the id
 */
public record WorkstationId(@JsonValue String value) {

  public static final ScopedValue<WorkstationId> SCOPED_WORKSTATION_ID = ScopedValue.newInstance();

  @JsonCreator
  public static WorkstationId of(String value) {
    return new WorkstationId(value);
  }

  /**
   * The value bound for the current request.
   *
   * @return the bound value, or null when none is bound
   */
  public static WorkstationId getScopedValue() {
    // A null result means no binding is in scope, and callers must handle that case.
    return SCOPED_WORKSTATION_ID.isBound() ? SCOPED_WORKSTATION_ID.get() : null;
  }

  @Override
  public String toString() {
    return value;
  }
}
