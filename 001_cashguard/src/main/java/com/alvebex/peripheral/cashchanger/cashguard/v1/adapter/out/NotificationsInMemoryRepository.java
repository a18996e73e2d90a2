package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out;

import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc.CashChangerIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.CashLevelWarningNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.CashLevelWarningObject;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.DomainNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingNotifications;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NotificationsInMemoryRepository is an implementation of the ForManagingNotifications port
 * using an in-memory collection to store and retrieve notifications for multiple devices.
 *
 * <p>This class uses a ConcurrentHashMap to map device identities to their respective notification
 * queues and uses LinkedBlockingQueue for thread-safe queue operations. Cash level warnings are
 * kept per denomination and, when requested, combined into a single CashLevelWarningNotification.
 * If no notifications are present, retrieveNotification returns an empty Optional.
 *
 * <p>The repository does not persist any data and all stored notifications are lost when the
 * application restarts.
 */
public class NotificationsInMemoryRepository implements ForManagingNotifications {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * One FIFO queue per device identity, so lookups depend on DeviceIdentity equality and hashing.
   */
  private final ConcurrentHashMap<DeviceIdentity, LinkedBlockingQueue<DomainNotification>> notifications = new ConcurrentHashMap<>();
  /**
   * Keyed by denomination only and shared by all devices. A newer warning for the same
   * denomination replaces the older one.
   */
  private final ConcurrentHashMap<Integer, DomainNotification> cashLevelWarningObjects = new ConcurrentHashMap<>();

  @Override
  public void storeNotification(final DeviceIdentity identity, final DomainNotification notification) {
    // Cash warnings bypass the device queue, and the identity is only logged.
    if (notification instanceof CashLevelWarningObject warningNotification) {
      cashLevelWarningObjects.put(warningNotification.denomination(), notification);
      LOG.info("Stored cash warning notification for {}: {}", identity, notification);
    } else {
      var deviceQueue = getQueue(identity);
      deviceQueue.add(notification);
      LOG.info("Stored notification for {}: {}", identity, notification);
    }
  }

  private Optional<DomainNotification> retrieveNotification(final DeviceIdentity identity) {
    LinkedBlockingQueue<DomainNotification> queue = getQueue(identity);
    if (queue.isEmpty()) {
      LOG.trace("No notifications to retrieve for {}", identity);
      return Optional.empty();
    }

    // Another thread may drain the queue between the emptiness check and remove(). The exception
    // that follows is turned into an empty result.
    try {
      return Optional.of(queue.remove());
    } catch (final Exception e) {
      LOG.error("Error retrieving notifications for {}", identity, e);
      return Optional.empty();
    }
  }

  /**
   * Pending cash warnings are combined into one notification and appended to the back of this
   * identity's queue. The call still returns the queue head, so older notifications come first.
   */
  @Override
  public Optional<DomainNotification> retrieveNotification(final DeviceIdentity identity,
      final boolean isCashWarningRequested) {

    if (isCashWarningRequested && !cashLevelWarningObjects.isEmpty()) {

      // Snapshot before clearing. The cast cannot fail, because only CashLevelWarningObject values
      // are put into this map.
      List<CashLevelWarningObject>
          cashLevelWarnings =
          cashLevelWarningObjects.values().stream().map(CashLevelWarningObject.class::cast).toList();

      // Only the snapshotted values are removed, so a warning stored meanwhile waits for the next
      // call.
      cashLevelWarningObjects.values().removeAll(cashLevelWarnings);

      // The session id is taken from the first snapshot element, in the map's iteration order.
      var
          latestCashWarningObject =
          cashLevelWarnings.getFirst();

      // Construct the CashLevelWarningNotification
      var
          cashWarningNotification =
          new CashLevelWarningNotification(((CashChangerIdentity) identity).getCountryCode(),
              ((CashChangerIdentity) identity).getBusinessUnitId(),
              ((CashChangerIdentity) identity).getWorkstationId(),
              ((CashChangerIdentity) identity).getDeviceTypeType(),
              latestCashWarningObject.sessionId(), cashLevelWarnings);
      storeNotification(identity, cashWarningNotification);
    }
    return retrieveNotification(identity);
  }

  /**
   * Creates the queue on first access, including reads for a device that never stored anything.
   */
  private LinkedBlockingQueue<DomainNotification> getQueue(final DeviceIdentity identity) {
    return notifications.computeIfAbsent(identity, k -> new LinkedBlockingQueue<>());
  }

}
