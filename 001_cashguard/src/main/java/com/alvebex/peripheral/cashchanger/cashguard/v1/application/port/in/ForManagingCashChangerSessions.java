/*
 * Inbound port for cash changer sessions, pairing a login request with its login response and a
 * logout request with its logout response. The interface itself imposes no order between logging
 * in and out.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogin;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogout;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLoginResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLogoutResponse;

public interface ForManagingCashChangerSessions {
  AttemptToLoginResponse login(AttemptToLogin attemptToLogin);

  AttemptToLogoutResponse logout(AttemptToLogout attemptToLogout);
}
