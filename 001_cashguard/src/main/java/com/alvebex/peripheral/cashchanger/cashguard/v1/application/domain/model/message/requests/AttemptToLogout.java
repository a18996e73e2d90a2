/*
 * Empty request; only its type sets it apart from other requests.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests;

public record AttemptToLogout() implements DomainRequest {
}
