/*
 * Common interface letting callers read any response's result code uniformly.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;

public interface DomainResponse {
  ResultCode getResultCode();
}
