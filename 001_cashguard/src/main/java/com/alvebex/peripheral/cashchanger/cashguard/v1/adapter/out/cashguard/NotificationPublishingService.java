/*
 * Pushes domain notifications to one registered gRPC client stream on a self-rescheduling timer.
 * Once a stream is registered, and autostart is on, a single-thread scheduler runs
 * publishNotifications repeatedly; each run pulls at most one notification for the registered
 * device identity from the in-memory repository. The pull also carries the shared state's
 * cash-warning flag, which is cleared after being handed over. Each notification is mapped to its
 * protobuf event and wrapped in a message with a fresh random correlation id. Runs that publish
 * something, or fail, are followed after 100 ms, and idle runs after 1000 ms.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard;

import com.alvebex.device.protobuf.cashchanger.v1.notifications.AmountUpdateEvent;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CashLevelWarningEvent;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ErrorEvent;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToClientNotificationMessage;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.NotificationsInMemoryRepository;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.AmountUpdateNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.CashLevelWarningNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.DomainNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.ErrorNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;

import io.grpc.stub.StreamObserver;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationPublishingService {
  private final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Idle polling interval. The 100 ms interval below applies after a sent message or a failed run,
   * so a backlog drains at roughly ten messages per second.
   */
  private static final int DELAY_BETWEEN_PUBLISHES_MS = 1000;
  private static final int DELAY_BETWEEN_PUBLISHES_IF_NOT_EMPTY_MS = 100;

  private final ProtobufMapperRegistry mappers;
  private final NotificationsInMemoryRepository notificationsInMemoryRepository;
  private final CashGuardStateRegistry stateRegistry;

  /**
   * One thread, so runs never overlap; each run schedules its successor, so only one task is
   * pending per started chain.
   */
  private final ScheduledExecutorService scheduler =
      Executors.newScheduledThreadPool(1, Thread.ofVirtual().factory());
  /**
   * Both this and publishStream stay null until registered, and every run returns false until both
   * are set.
   */
  private DeviceIdentity identity;
  private StreamObserver<ToClientNotificationMessage> publishStream;
  /**
   * When false, registerStream only stores the stream and no timer chain starts.
   */
  private boolean autostartPublishing = true;

  public NotificationPublishingService(
      NotificationsInMemoryRepository notificationsInMemoryRepository,
      ProtobufMapperRegistry mappers,
      CashGuardStateRegistry stateRegistry) {
    this.notificationsInMemoryRepository = notificationsInMemoryRepository;
    this.mappers = mappers;
    this.stateRegistry = stateRegistry;
  }

  /**
   * The stream may be registered before the identity; the loop then idles at the 1000 ms interval
   * until registerDeviceIdentity is called.
   */
  public void registerStream(StreamObserver<ToClientNotificationMessage> publishStream) {
    this.publishStream = publishStream;

    if (autostartPublishing) {
      startPublishing();
    }
  }

  public void registerDeviceIdentity(DeviceIdentity identity) {
    this.identity = identity;
  }

  private void startPublishing() {
    scheduleNextRun(0);
  }

  /**
   * Chain step: after a run the next delay is chosen from its result, e.g. a sent message gives
   * 100 ms and nothing to send gives 1000 ms.
   */
  private void scheduleNextRun(long delay) {
    scheduler.schedule(
        () -> {
          try {
            boolean hasNotifications = publishNotifications();
            long nextDelay =
                hasNotifications
                    ? DELAY_BETWEEN_PUBLISHES_IF_NOT_EMPTY_MS
                    : DELAY_BETWEEN_PUBLISHES_MS;
            scheduleNextRun(nextDelay);
          } catch (Exception e) {
            log.error("Error while publishing notifications", e);
            scheduleNextRun(DELAY_BETWEEN_PUBLISHES_IF_NOT_EMPTY_MS);
          }
        },
        delay,
        TimeUnit.MILLISECONDS);
  }

  /**
   * Returns true only when a message was actually passed to the stream; false covers a missing
   * stream or identity, an empty repository and an unmapped notification type.
   */
  boolean publishNotifications() {
    if (publishStream == null || identity == null) {
      return false;
    }

    boolean shouldSendCashWarningLevel = getShouldSendCashWarningLevel();

    Optional<DomainNotification> notificationOptional =
        notificationsInMemoryRepository.retrieveNotification(identity, shouldSendCashWarningLevel);

    // The flag is cleared even when no notification came back, so the warning request is passed to
    // the repository only once per setting.
    if (shouldSendCashWarningLevel) {
      stateRegistry.getState().setShouldSendCashWarningLevel(false);
    }

    if (notificationOptional.isEmpty()) {
      return false;
    }

    // Check if the message is a class of DomainNotification and send it to the stream
    ToClientNotificationMessage messageToSend =
        createNotificationMessage(notificationOptional.get());

    // Null here comes from the default branch of createNotificationMessage for an unhandled
    // notification subtype.
    if (messageToSend != null) {
      publishStream.onNext(messageToSend);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Pattern switch over the three handled subtypes; each maps its model through the registry and
   * sets the matching event field on the message.
   */
  private ToClientNotificationMessage createNotificationMessage(DomainNotification notification) {
    return switch (notification) {
      case AmountUpdateNotification amountUpdate -> {
        AmountUpdateEvent amountUpdateEvent =
            mappers.fromModel(amountUpdate, AmountUpdateEvent.class);
        yield ToClientNotificationMessage.newBuilder()
            .setCorrelationId(UUID.randomUUID().toString())
            .setAmountUpdateEvent(amountUpdateEvent)
            .build();
      }
      case CashLevelWarningNotification cashWarning -> {
        CashLevelWarningEvent cashLevelWarningEvent =
            mappers.fromModel(cashWarning, CashLevelWarningEvent.class);
        yield ToClientNotificationMessage.newBuilder()
            .setCorrelationId(UUID.randomUUID().toString())
            .setCashLevelWarningEvent(cashLevelWarningEvent)
            .build();
      }
      case ErrorNotification error -> {
        ErrorEvent errorEvent = mappers.fromModel(error, ErrorEvent.class);
        yield ToClientNotificationMessage.newBuilder()
            .setCorrelationId(UUID.randomUUID().toString())
            .setErrorEvent(errorEvent)
            .build();
      }
      default -> {
        log.error("Unexpected notification type: {}", notification.getClass());
        yield null;
      }
    };
  }

  /**
   * Any failure reading the state counts as false, so a run never fails just because the state
   * cannot be read.
   */
  private boolean getShouldSendCashWarningLevel() {
    try {
      return stateRegistry.getState().getShouldSendCashWarningLevel();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Only takes effect when called before registerStream, since the start decision is made there.
   */
  void enableAutostartPublishing(boolean autostartPublishing) {
    this.autostartPublishing = autostartPublishing;
  }
}
