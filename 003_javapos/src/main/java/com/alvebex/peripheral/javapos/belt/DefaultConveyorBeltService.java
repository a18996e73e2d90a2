/*
 * Adapts a JposConveyorBelt to ConveyorBeltService and tracks in controlOpen whether the device is
 * open and enabled. The constructor tries to open the device once and only logs a failure.
 * moveForward opens the device lazily if needed, and a failed move closes it so the next call
 * starts with a fresh open. Failures in the info and health queries are wrapped in
 * PeripheralException.
 */
package com.alvebex.peripheral.javapos.belt;

import com.alvebex.peripheral.javapos.PeripheralException;
import com.alvebex.peripheral.javapos.PeripheralInfo;
import com.alvebex.peripheral.javapos.jpos.JposConveyorBelt;

import java.util.Objects;

import jpos.JposException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Default implementation of a service for the conveyor belt. */
public class DefaultConveyorBeltService implements ConveyorBeltService {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultConveyorBeltService.class);

  private final JposConveyorBelt belt;
  private final ConveyorBeltConfig config;
  /**
   * True only after both open and enable succeed; closeControl resets it.
   */
  private boolean controlOpen = false;

  /**
   * Create an instance of the service for conveyor belt.
   *
   * @param config the configuration of the conveyor belt.
   */
  public DefaultConveyorBeltService(final ConveyorBeltConfig config) {
    // A null belt makes the three-argument constructor build one through the factory from the
    // configured logical name.
    this(null, config);
  }

  DefaultConveyorBeltService(final JposConveyorBelt belt) {
    this(belt, ConveyorBeltConfig.load());
  }

  DefaultConveyorBeltService(final JposConveyorBelt belt, final ConveyorBeltConfig config) {
    this.config = config;
    // The factory runs only when belt is null. A logical name of "emulator", in any case, gives
    // the emulator; any other name gives the real device.
    this.belt =
        Objects.requireNonNullElseGet(
            belt, () -> JposConveyorBeltFactory.createConveyorBelt(config.logicalName()));

    LOG.info("Use conveyor belt class: {}", this.belt.getClass().getName());

    try {
      // The failure is caught so construction still succeeds; moveForward retries the open later.
      openControl();
    } catch (PeripheralException e) {
      LOG.error("conveyor belt is not available.", e);
    }
  }

  private void openControl() {
    if (controlOpen) {
      return;
    }

    final String logicalName = config.logicalName();

    try {
      LOG.debug("Connect (open) conveyor belt with logical name [{}]", logicalName);
      belt.open(logicalName);
      belt.setDeviceEnabled(true);
      controlOpen = true;
    } catch (JposException | RuntimeException e) {
      // Closing here releases a device that was opened but not enabled. closeControl swallows its
      // own errors, so the exception thrown reports the open failure.
      closeControl();
      throw new PeripheralException(
          "Failed to connect conveyor belt with logical name [" + logicalName + "].", e);
    }
  }

  private void closeControl() {
    LOG.debug("Disconnect conveyor belt");
    // The flag is cleared first, so even when disabling or closing fails, the next openControl
    // attempts a full open.
    controlOpen = false;
    try {
      // close runs even when disabling fails, e.g. on a device that went offline.
      try {
        belt.setDeviceEnabled(false);
      } finally {
        belt.close();
      }
    } catch (JposException | RuntimeException e) {
      LOG.error("Failed to disconnect conveyor belt", e);
    }
  }

  @Override
  public void moveForward() {
    // An open failure propagates as PeripheralException, because this call is outside the try.
    openControl();
    try {
      LOG.debug("Open conveyor belt");
      belt.moveForward();
    } catch (Exception e) {
      // Any move failure closes the control, which forces a reopen on the next call.
      closeControl();
      throw new PeripheralException("Could not move belt forward", e);
    }
  }

  @Override
  public PeripheralInfo getPeripheralInfo() {
    try {
      PeripheralInfo info = belt.getPeripheralInfo();
      LOG.info("Peripheral info: {}", info);
      return info;
    } catch (JposException e) {
      throw new PeripheralException(e);
    }
  }

  @Override
  public String getHealthText() {
    try {
      return belt.getCheckHealthText();
    } catch (JposException e) {
      throw new PeripheralException(e);
    }
  }

  @Override
  public void releaseDevice() {
    closeControl();
  }
}
