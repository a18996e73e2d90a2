/*
 * Carries no data, so callers can only dispatch on its type.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public record AttemptToExchange() implements DomainRequest {
}
