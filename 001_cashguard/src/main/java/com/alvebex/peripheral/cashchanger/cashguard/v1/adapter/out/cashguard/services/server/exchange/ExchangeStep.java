/*
 * A step that asks the SDK to perform the change for inserted cash. ExchangeService.exchange runs
 * it through performOperation. CashGuardExchangeService calls that only when pay-in is enabled and
 * the inserted amount is above 0. Unlike the pay-in steps, it does not implement SdkService and
 * resets nothing after a failure.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.exchange;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerNotSupportedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerTimeoutException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;

public class ExchangeStep implements SpecificStep {

  private final ICGCashChangerService sdk;
  private final CashGuardStateRegistry stateRegistry;
  private final SessionId sessionId;

  public ExchangeStep(
      ICGCashChangerService sdk, CashGuardStateRegistry stateRegistry, SessionId sessionId) {
    this.sdk = sdk;
    this.stateRegistry = stateRegistry;
    this.sessionId = sessionId;
  }

  @Override
  public void execute()
      throws CashChangerClosedException,
          CashChangerErrorException,
          CashChangerBusyException,
          CashChangerSendFailedException,
          CashChangerTimeoutException,
          CashChangerNotSupportedException,
          CashChangerInputParamErrorException {
    // Every SDK exception propagates to performOperation, which turns it into an ERROR reply.
    sdk.change();
  }

  @Override
  public String debugMessage() {
    // An SLF4J format whose placeholder receives the exchange reply or null.
    return "Result of attempt to exchange: {}";
  }

  @Override
  public void resetOperation() {}
}
