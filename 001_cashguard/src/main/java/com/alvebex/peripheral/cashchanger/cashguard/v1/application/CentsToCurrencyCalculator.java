package com.alvebex.peripheral.cashchanger.cashguard.v1.application;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.function.BiFunction;

/**
 * The CentsToCurrencyCalculator is used to translate cents to the corresponding value in the given currency.
 * For instance 9999 cents => 99.99 SEK (since SEK only have 2 fraction digits)
 */
public class CentsToCurrencyCalculator implements BiFunction<Currency, Double, Double> {

    /**
     * Divides by 10^fractionDigits and truncates toward zero, so 12345.6 cents with 2 digits gives
     * 123.45. Pseudo-currencies report -1 digits, and pow then throws.
     */
    @Override
    public Double apply(Currency currency, Double amountInCents) {
        var fractionDigits = currency.getDefaultFractionDigits();
        var cents = BigDecimal.valueOf(amountInCents);
        var factor = BigDecimal.TEN.pow(fractionDigits);
        var main = cents.divide(factor, fractionDigits, RoundingMode.DOWN);
        return main.doubleValue();
    }
}
