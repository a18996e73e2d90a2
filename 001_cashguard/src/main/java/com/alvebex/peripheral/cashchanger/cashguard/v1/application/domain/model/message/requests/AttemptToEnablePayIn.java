/*
 * Empty request; the record type itself is the whole message.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public record AttemptToEnablePayIn() implements DomainRequest {
}
