/*
 * Holds a session id string that round-trips through JSON as a plain string. It can be bound for
 * the span of one request and read anywhere inside it through getScopedValue.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The session id as a value; it is bound per request in {@link #SCOPED_SESSION_ID}.
 *
 * @param value the id
 */
public record SessionId(@JsonValue String value) {

  public static final ScopedValue<SessionId> SCOPED_SESSION_ID = ScopedValue.newInstance();

  @JsonCreator
  public static SessionId of(String value) {
    return new SessionId(value);
  }

  /**
   * The value bound for the current request.
   *
   * @return the bound value, or null when none is bound
   */
  public static SessionId getScopedValue() {
    return SCOPED_SESSION_ID.isBound() ? SCOPED_SESSION_ID.get() : null;
  }

  /**
   * toString yields the raw id, so string concatenation and logging show it without the record
   * wrapper.
   */
  @Override
  public String toString() {
    return value;
  }
}
