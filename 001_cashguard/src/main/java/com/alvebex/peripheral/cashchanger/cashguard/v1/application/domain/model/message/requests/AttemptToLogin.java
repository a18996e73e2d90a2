/*
 * Request carrying a cashier id, a currency and a user locale; no field is validated here.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

import java.util.Currency;
import java.util.Locale;

public record AttemptToLogin(
  String cashierId,
  Currency currency,
  Locale userLocale
) implements DomainRequest {
}
