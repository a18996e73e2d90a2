/*
 * Wraps a tenant id string that maps to JSON as the bare string. It is bound per request in a
 * scoped value, and the type also names the request header that carries the tenant.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The tenant id as a value; it is bound per request in {@link #SCOPED_TENANT_ID}.
 *
 * @param value the id
 */
public record TenantId(@JsonValue String value) {

  public static final ScopedValue<TenantId> SCOPED_TENANT_ID = ScopedValue.newInstance();

  @JsonCreator
  public static TenantId of(String value) {
    return new TenantId(value);
  }

  /**
   * The value bound for the current request.
   *
   * @return the bound value, or null when none is bound
   */
  public static TenantId getScopedValue() {
    return SCOPED_TENANT_ID.isBound() ? SCOPED_TENANT_ID.get() : null;
  }

  /**
   * The request header that carries the tenant.
   *
   * @return the header name
   */
  public static String headerKey() {
    // The test client puts the same literal into the metadata when it opens the notification
    // stream.
    return "tenant-id";
  }

  @Override
  public String toString() {
    return value;
  }
}
