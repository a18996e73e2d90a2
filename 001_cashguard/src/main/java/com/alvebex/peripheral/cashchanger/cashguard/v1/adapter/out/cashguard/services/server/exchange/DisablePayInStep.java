/*
 * A step that hands back any inserted cash and then switches the changer's pay-in off.
 * ExchangeService.performOperation runs it after a pause. On success it builds an OK reply. When
 * execute throws, it builds an ERROR reply and calls resetOperation. CashGuardExchangeService
 * reaches it after a completed change, and only when the exchange flow had switched pay-in on.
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
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisablePayInStep implements SpecificStep, SdkService {

  private final ICGCashChangerService sdk;
  private final CashGuardStateRegistry stateRegistry;
  /**
   * Captured when the step is built, so execute looks up the state of that session rather than
   * reading the scoped value again.
   */
  private final SessionId sessionId;
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public DisablePayInStep(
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
    // Returning cash only when something was inserted avoids a needless regret call when the
    // amount is 0.
    if (stateRegistry.getState(sessionId).getAmountInserted().get() > 0) {
      sdk.regret(REGRET_ALL);
    }
    // Runs after the regret, so cash is handed back before pay-in is closed; if the regret throws,
    // this line is skipped and the step's reset runs.
    disablePayIn(sdk);
  }

  @Override
  public String debugMessage() {
    // An SLF4J format with one placeholder, which performOperation fills with the reply, null
    // included.
    return "Result of attempt to disablePayIn: {}";
  }

  @Override
  public void resetOperation() {
    // Called by performOperation only after execute throws, to reset the hardware-enabled marker
    // kept through SdkService.
    resetIsHwEnabled();
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return stateRegistry;
  }

  @Override
  public TranslationService getTranslationService() {
    return null;
  }

  @Override
  public Logger getLogger() {
    return LOG;
  }
}
