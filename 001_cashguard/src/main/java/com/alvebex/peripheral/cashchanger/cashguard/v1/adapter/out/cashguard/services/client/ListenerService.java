/*
 * Connects the device SDK's events to the service's notifications. One instance registers itself
 * for status, error, level-warning, cash-session and information events. Error, level-warning and
 * status events become notification objects stored in NotificationsInMemoryRepository under the
 * device identity. Status events also overwrite the current state's inserted amount, which is the
 * kind of value EnablePayInService checks before calling regret. Cash-session and information
 * events are only logged.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.events.CGCashSessionEvent;
import com.cashguard.integration.services.cashchanger.events.CGErrorEvent;
import com.cashguard.integration.services.cashchanger.events.CGInformationEvent;
import com.cashguard.integration.services.cashchanger.events.CGLevelWarningEvent;
import com.cashguard.integration.services.cashchanger.events.CGStatusEvent;
import com.cashguard.integration.services.cashchanger.events.ICGCashSessionListener;
import com.cashguard.integration.services.cashchanger.events.ICGErrorListener;
import com.cashguard.integration.services.cashchanger.events.ICGInformationListener;
import com.cashguard.integration.services.cashchanger.events.ICGLevelWarningListener;
import com.cashguard.integration.services.cashchanger.events.ICGStatusListener;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc.CashChangerIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.NotificationsInMemoryRepository;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.events.ErrorCodes;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.events.WarningType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.AmountUpdateNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.CashLevelWarningObject;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.ErrorNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.WarningLevelDomain;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import java.lang.invoke.MethodHandles;
import java.util.Currency;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerService implements ICGErrorListener, ICGStatusListener,
    ICGLevelWarningListener,
    ICGCashSessionListener, ICGInformationListener, SdkService {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final ICGCashChangerService sdk;
  private final CashGuardStateRegistry stateRegistry;
  private final NotificationsInMemoryRepository notificationsInMemoryRepository;

  /**
   * Held as the gRPC-side CashChangerIdentity because the notifications need its
   * getDeviceTypeType.
   */
  private final CashChangerIdentity identity;
  private final TranslationService translationService;

  public ListenerService(ICGCashChangerService sdk, CashGuardStateRegistry stateRegistry,
      NotificationsInMemoryRepository notificationsInMemoryRepository, DeviceIdentity identity,
      TranslationService translationService) {
    this.sdk = sdk;
    this.stateRegistry = stateRegistry;
    this.notificationsInMemoryRepository = notificationsInMemoryRepository;
    // The cast means any DeviceIdentity other than a CashChangerIdentity makes construction fail
    // with ClassCastException.
    this.identity = (CashChangerIdentity) identity;
    this.translationService = translationService;
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return null;
  }

  @Override
  public TranslationService getTranslationService() {
    return null;
  }

  @Override
  public Logger getLogger() {
    return LOG;
  }

  /**
   * Clears this instance's registrations before adding all five, so repeated calls start from the
   * same set of registrations.
   */
  public void initializeListener() {
    closeListener();
    LOG.info("Initializing CashGuard service Listener");
    sdk.addStatusListener(this);
    sdk.addErrorListener(this);
    sdk.addLevelWarningListener(this);
    sdk.addCashSessionListener(this);
    sdk.addInformationListener(this);
  }

  /**
   * Removes the same five listener registrations that initializeListener adds.
   */
  public void closeListener() {
    LOG.info("Closing CashGuard service Listener");
    sdk.removeStatusListener(this);
    sdk.removeErrorListener(this);
    sdk.removeLevelWarningListener(this);
    sdk.removeCashSessionListener(this);
    sdk.removeInformationListener(this);
  }

  @Override
  public void cashSessionOccurred(CGCashSessionEvent cgCashSessionEvent) {
    LOG.info("Received cash session event: {}", cgCashSessionEvent);
  }

  @Override
  public void errorOccurred(CGErrorEvent cgErrorEvent) {
    LOG.info("Received error event: {}", cgErrorEvent);
    // The raw code is kept for the notification; only the message text goes through ErrorCodes and
    // translation.
    int errorCode = cgErrorEvent.getErrorCode();
    // The key is "error.code." followed by the string form of ErrorCodes.fromId, and it is looked
    // up in the current state's locale.
    String cgErrorEventMessage = translationService.getTranslation(
        "error.code." + ErrorCodes.fromId(errorCode),
        stateRegistry.getState().getLocale());
    // The error code travels as text; for example, code 42 is sent as "42" next to the translated
    // message.
    ErrorNotification errorNotification = new ErrorNotification(
        identity.getCountryCode(),
        identity.getBusinessUnitId(),
        identity.getWorkstationId(),
        identity.getDeviceTypeType(),
        stateRegistry.getSessionId(),
        String.valueOf(errorCode),
        cgErrorEventMessage);
    notificationsInMemoryRepository.storeNotification(identity, errorNotification);
  }

  @Override
  public void levelWarningOccurred(CGLevelWarningEvent cgLevelWarningEvent) {
    LOG.info("Received level warning event: {}", cgLevelWarningEvent);
    // The long denomination is narrowed to int when the notification is built, which keeps only
    // its low 32 bits.
    long denomination = cgLevelWarningEvent.getDenomination();
    Currency currency = stateRegistry.getState().getCurrency();
    WarningType warningType = WarningType.fromValue(cgLevelWarningEvent.getWarningType());
    // numberOf is passed on only for EMPTY and LOW warnings; for the other types the notification
    // gets null.
    Integer numberOf = calculateNumberOf(cgLevelWarningEvent.getNumberOf(), warningType);
    CashLevelWarningObject notification = new CashLevelWarningObject((int) denomination, currency,
        calculateWarningLevel(warningType), numberOf, stateRegistry.getSessionId());
    notificationsInMemoryRepository.storeNotification(identity, notification);
  }

  /**
   * Maps each SDK warning type to the domain level; CG_LEVEL_BLOCK becomes FULL. The switch has no
   * default, so a new WarningType constant stops this from compiling until it is mapped.
   */
  private WarningLevelDomain calculateWarningLevel(WarningType warningType) {
    return switch (warningType) {
      case CG_LEVEL_EMPTY -> WarningLevelDomain.EMPTY;
      case CG_LEVEL_LOW -> WarningLevelDomain.LOW;
      case CG_LEVEL_HIGH -> WarningLevelDomain.HIGH;
      case CG_LEVEL_BLOCK -> WarningLevelDomain.FULL;
      case CG_LEVEL_UNKNOWN -> WarningLevelDomain.UNKNOWN;
    };
  }

  /**
   * For example, a LOW warning with 3 gives 3, while a HIGH warning with 3 gives null.
   */
  private Integer calculateNumberOf(int numberOf, WarningType warningType) {
    return switch (warningType) {
      case CG_LEVEL_EMPTY, CG_LEVEL_LOW -> numberOf;
      default -> null;
    };
  }

  @Override
  public void statusOccurred(CGStatusEvent cgStatusEvent) {
    LOG.info("Received status event: {}", cgStatusEvent);
    // The amount is narrowed from long to int for both the notification and the stored state.
    long amountInserted = cgStatusEvent.getAmount();
    AmountUpdateNotification notification = new AmountUpdateNotification(
        identity.getCountryCode(),
        identity.getBusinessUnitId(),
        identity.getWorkstationId(),
        identity.getDeviceTypeType(),
        stateRegistry.getSessionId(),
        stateRegistry.getState().getCurrency(),
        (int) amountInserted);

    // The notification is stored before the state is updated, so both carry the same amount from
    // this event.
    notificationsInMemoryRepository.storeNotification(identity, notification);
    // A new AtomicInteger replaces the old one rather than updating it, so code still holding the
    // previous object keeps its old value.
    stateRegistry.getState().setAmountInserted(new AtomicInteger((int) amountInserted));
  }

  /**
   * Only logs; information events change no state and produce no notification.
   */
  @Override
  public void informationOccured(CGInformationEvent cgInformationEvent) {
    LOG.info("Received information event: {}", cgInformationEvent);
  }
}
