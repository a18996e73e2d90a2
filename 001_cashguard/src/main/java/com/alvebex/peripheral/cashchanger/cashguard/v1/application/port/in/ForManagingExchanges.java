package com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToCancelExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToCancelExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToExchangeResponse;

/**
 * Inbound port for exchanges: starting one and cancelling it each take their own request and return
 * their own response.
 */
public interface ForManagingExchanges {

  AttemptToExchangeResponse exchange(AttemptToExchange attemptToExchange);

  AttemptToCancelExchangeResponse cancelExchange(AttemptToCancelExchange attemptToCancelExchange);
}
