/*
 * Request holding an amount due, an amount requested and a transaction id.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public record AttemptToAcceptPaidIn(
  Integer amountDue,
  Integer amountRequested,
  String transactionId
) implements DomainRequest {
}
