/*
 * Wraps a country code string as a value that Jackson maps to and from the bare string. The scoped
 * value lets request code read the code bound for the current call.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The country id as a value; it is bound per request in {@link #SCOPED_COUNTRY_CODE}.
 *
 * @param value the id
 */
public record CountryCode(@JsonValue String value) {

  public static final ScopedValue<CountryCode> SCOPED_COUNTRY_CODE = ScopedValue.newInstance();

  @JsonCreator
  public static CountryCode of(String value) {
    return new CountryCode(value);
  }

  /**
   * The value bound for the current request.
   *
   * @return the bound value, or null when none is bound
   */
  public static CountryCode getScopedValue() {
    // isBound guards get, which would throw when no binding is in scope.
    return SCOPED_COUNTRY_CODE.isBound() ? SCOPED_COUNTRY_CODE.get() : null;
  }

  @Override
  public String toString() {
    return value;
  }
}
