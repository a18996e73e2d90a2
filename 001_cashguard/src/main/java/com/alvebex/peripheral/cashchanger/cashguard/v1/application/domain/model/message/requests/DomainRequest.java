/*
 * Method-less marker interface that the request records implement as their common type.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public interface DomainRequest {
}
