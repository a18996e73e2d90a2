/*
 * Field-less request whose meaning comes entirely from the record type.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public record AttemptToRegret() implements DomainRequest {
}
