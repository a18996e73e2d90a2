/*
 * Request with an amount to dispense, a transaction id and a keepEnabled flag.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public record AttemptToPayOut(
  Integer amountToDispense,
  String transactionId,
  boolean keepEnabled
) implements DomainRequest {
}
