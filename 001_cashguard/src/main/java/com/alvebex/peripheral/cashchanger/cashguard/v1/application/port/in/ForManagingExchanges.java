package com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToCancelExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToCancelExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToExchangeResponse;

/**
 * Inbound port for exchanges. Cancelling takes an AttemptToCancelExchange, which is a different
 * type from the request used by ForManagingRegrets.
 */
public interface ForManagingExchanges {

  AttemptToExchangeResponse exchange(AttemptToExchange exchange);

  AttemptToCancelExchangeResponse cancelExchange(AttemptToCancelExchange regret);
}
