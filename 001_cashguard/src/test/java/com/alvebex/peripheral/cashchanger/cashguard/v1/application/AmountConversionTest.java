/*
 * Checks both cent conversions against currencies with 2, 0 and 3 fraction digits.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Currency;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Cents and main units follow the currency's fraction digits, cutting extra digits off. */
class AmountConversionTest {

  /**
   * Division follows fraction digits: SEK 12345 / 100 = 123.45, JPY is unchanged, and BHD 12345 /
   * 1000 = 12.345.
   */
  @ParameterizedTest
  @CsvSource({"SEK,12345,123.45", "JPY,500,500.0", "BHD,12345,12.345", "EUR,7,0.07"})
  void centsToMainUnits(String currency, double cents, double expected) {
    assertEquals(expected, new CentsToCurrencyCalculator().apply(Currency.getInstance(currency), cents));
  }

  /**
   * Extra digits are cut, not rounded: EUR 99.999 gives 9999 rather than 10000, and JPY 500.9
   * gives 500.
   */
  @ParameterizedTest
  @CsvSource({"EUR,99.999,9999", "SEK,123.45,12345", "JPY,500.9,500", "EUR,-1.005,-100"})
  void mainUnitsToCents(String currency, double amount, double expected) {
    assertEquals(expected, new CurrencyToCentsCalculator().apply(Currency.getInstance(currency), amount));
  }
}
