/*
 * Inbound port storing domain notifications per device identity and retrieving one for a device as
 * an Optional, so callers must handle the empty case.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.DomainNotification;

import java.util.Optional;

public interface ForManagingNotifications {
  void storeNotification(DeviceIdentity deviceIdentity, DomainNotification notification);

  Optional<DomainNotification> retrieveNotification(
      DeviceIdentity deviceIdentity, boolean isCashWarningRequested);
}
