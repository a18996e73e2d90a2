/*
 * Inbound port for payments, where accepting paid-in money and paying out each take their own
 * request type and return their own response type. Implementations supply all of the behaviour,
 * since the interface states no order between the two calls.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToAcceptPaidIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayOutResponse;

public interface ForManagingCashChangerPayments {
  AttemptToPayInResponse acceptPaidIn(AttemptToAcceptPaidIn request);

  AttemptToPayOutResponse payout(AttemptToPayOut request);
}
