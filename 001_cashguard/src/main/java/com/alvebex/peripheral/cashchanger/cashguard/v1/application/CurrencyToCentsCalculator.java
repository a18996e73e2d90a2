package com.alvebex.peripheral.cashchanger.cashguard.v1.application;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.function.BiFunction;

/**
 * The CurrencyToCentsCalculator translates the given amount and currency to the corresponding amount in cents.
 * For instance 99.99 EUR => 9999 cents
 */
public class CurrencyToCentsCalculator implements BiFunction<Currency, Double, Double> {

    public static final int BASE = 10;

    /**
     * Calculates the amount in cents of the corresponding amount and Currency.
     *
     * @param currency              the currency
     * @param amountInMainCurrency  the amount in the main currency
     * @return the amount in cents
     */
    @Override
    public Double apply(Currency currency, Double amountInMainCurrency) {
        int fractionDigits = currency.getDefaultFractionDigits();
        // Extra fraction digits are cut toward zero before scaling: 99.999 EUR becomes 99.99 and
        // then 9999 cents, and -1.005 becomes -100. BigDecimal.valueOf uses the double's string
        // form, so 99.99 stays exact.
        var amount = BigDecimal.valueOf(amountInMainCurrency).setScale(fractionDigits, RoundingMode.DOWN);
        var factor = BigDecimal.TEN.pow(fractionDigits);
        var cents = amount.multiply(factor);
        return cents.doubleValue();
    }
}
