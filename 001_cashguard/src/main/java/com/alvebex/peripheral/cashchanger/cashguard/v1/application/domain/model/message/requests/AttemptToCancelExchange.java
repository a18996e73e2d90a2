/*
 * Field-less request whose record type alone identifies the operation.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public record AttemptToCancelExchange() implements DomainRequest {
}
