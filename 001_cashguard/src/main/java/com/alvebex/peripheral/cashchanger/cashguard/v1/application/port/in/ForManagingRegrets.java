/*
 * Inbound port with a single operation that maps a regret request to its matching regret response.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToRegret;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToRegretResponse;

public interface ForManagingRegrets {
  AttemptToRegretResponse regret(AttemptToRegret attemptToRegret);
}
