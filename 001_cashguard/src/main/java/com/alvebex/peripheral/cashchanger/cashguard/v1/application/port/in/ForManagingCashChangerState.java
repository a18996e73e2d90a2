/*
 * Inbound port that switches pay-in acceptance on and off, each operation taking its own request
 * and returning its own response type. Nothing in the interface itself requires enabling before
 * disabling or forbids repeating either call.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToDisablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToEnablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToDisablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToEnablePayInResponse;

public interface ForManagingCashChangerState {
  AttemptToEnablePayInResponse enablePayIn(AttemptToEnablePayIn attemptToEnablePayIn);

  AttemptToDisablePayInResponse disablePayIn(AttemptToDisablePayIn attemptToDisablePayIn);
}
