/*
 * Empty request; its type alone signals the operation to perform.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public record AttemptToDisablePayIn() implements DomainRequest {
}
