/*
 * Mixin of default helpers for adapters driving the cash changer SDK. Implementors supply a state
 * registry, a translation service and a logger. The helpers toggle pay-in through a cached
 * hardware-enabled flag, build localized error and result texts, and block the caller to let
 * notifications arrive.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerNotSupportedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import org.slf4j.Logger;

public interface SdkService {
  long DEFAULT_AWAIT_OPERATION = 500; // ms
  long DEFAULT_AWAIT_NOTIFICATIONS = 3000; // ms

  /**
   * Command value for regretting all inserted banknotes.
   */
  int REGRET_ALL = 1;

  CashGuardStateRegistry getStateRegistry();

  TranslationService getTranslationService();

  Logger getLogger();

  /**
   * Calls the SDK only when the cached flag is null or true, then caches false. A second call
   * therefore skips the hardware. If the SDK throws, the cache is left unchanged, so the next call
   * tries again.
   */
  default void disablePayIn(ICGCashChangerService sdk)
      throws CashChangerClosedException,
          CashChangerErrorException,
          CashChangerBusyException,
          CashChangerSendFailedException,
          CashChangerNotSupportedException {
    if (getStateRegistry().getState().getIsHwEnabled() == null
        || getStateRegistry().getState().getIsHwEnabled()) {
      sdk.disablePayin();
      getStateRegistry().getState().setIsHwEnabled(false);
    }
  }

  /**
   * Mirror of disablePayIn: the SDK is called only when the flag is null or false, and true is
   * cached after success.
   */
  default void enablePayIn(ICGCashChangerService sdk)
      throws CashChangerClosedException,
          CashChangerErrorException,
          CashChangerBusyException,
          CashChangerSendFailedException,
          CashChangerNotSupportedException {
    if (getStateRegistry().getState().getIsHwEnabled() == null
        || !getStateRegistry().getState().getIsHwEnabled()) {
      sdk.enablePayin();
      getStateRegistry().getState().setIsHwEnabled(true);
    }
  }

  /**
   * Null forces the next enable or disable call to reach the hardware, whatever state the device
   * is actually in.
   */
  default void resetIsHwEnabled() {
    getStateRegistry().getState().setIsHwEnabled(null);
    getLogger().info("Error: isHwEnabled reset to null");
  }

  /**
   * The localized template receives three arguments in order (exception simple class name,
   * message, SDK error code), so its format specifiers must match that order and those types.
   */
  default String getErrorString(CashChangerException e) {
    String errorString =
        getTranslationService()
            .getTranslation(
                "error.string.sdk.service", getStateRegistry().getState().getLocale())
            .formatted(
                e.getClass().getSimpleName(), e.getMessage(), e.getErrorCode());
    getLogger().info("Error: {}", errorString);
    return errorString;
  }

  /**
   * A null message selects a template taking only the class name, so the text never contains a
   * literal null; the empty initial value is always overwritten.
   */
  default String getGenericErrorString(Exception e) {
    String errorString = "";
    if (e.getMessage() == null) {
      errorString =
          getTranslationService()
              .getTranslation(
                  "error.generic.string.sdk.service.class",
                  getStateRegistry().getState().getLocale())
              .formatted(e.getClass().getSimpleName());
    } else {
      errorString =
          getTranslationService()
              .getTranslation(
                  "error.generic.string.sdk.service",
                  getStateRegistry().getState().getLocale())
              .formatted(e.getClass().getSimpleName(), e.getMessage());
    }

    getLogger().info("Error generic: {}", errorString);
    return errorString;
  }

  /**
   * The Long is unboxed, so a null argument throws NullPointerException. On interrupt the flag is
   * restored for callers and the wait ends early.
   */
  default void awaitNotificationsToArrive(Long sleepTime) {
    try {
      // Sleep for a sufficient time to allow notifications to be processed.
      Thread.sleep(sleepTime);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      getLogger().warn("Thread was interrupted while waiting", e);
    }
  }

  /**
   * Only OK has its own translation key; every other result code shares the unknown text.
   */
  default String getResultText(ResultCode resultCode) {
    return switch (resultCode) {
      case OK ->
          getTranslationService()
              .getTranslation("result.code.ok", getStateRegistry().getState().getLocale());
      default ->
          getTranslationService()
              .getTranslation(
                  "result.code.unknown", getStateRegistry().getState().getLocale());
    };
  }
}
