/*
 * A step that switches the cash changer's pay-in on through the SDK. CashGuardExchangeService uses
 * it via ExchangeService.enablePayIn when the state machine reports pay-in as disabled.
 * performOperation pauses, runs execute, and turns success into an OK reply. If execute throws, it
 * builds an ERROR reply and calls resetOperation.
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
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnablePayInStep implements SpecificStep, SdkService {

  private final ICGCashChangerService sdk;
  private final CashGuardStateRegistry stateRegistry;
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public EnablePayInStep(ICGCashChangerService sdk, CashGuardStateRegistry stateRegistry) {
    this.sdk = sdk;
    this.stateRegistry = stateRegistry;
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
    // Any SDK exception propagates; timeout and input-parameter failures are not in
    // performOperation's first catch, so they get the generic error text.
    enablePayIn(sdk);
  }

  @Override
  public TranslationService getTranslationService() {
    return null;
  }

  @Override
  public Logger getLogger() {
    return LOG;
  }

  @Override
  public String debugMessage() {
    // An SLF4J format whose single placeholder receives the reply built in performOperation.
    return "Result of attempt to enablePayIn: {}";
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return stateRegistry;
  }

  @Override
  public void resetOperation() {
    // Runs only when execute threw, resetting the hardware-enabled marker so it does not report
    // pay-in as on after a failed enable.
    resetIsHwEnabled();
  }
}
