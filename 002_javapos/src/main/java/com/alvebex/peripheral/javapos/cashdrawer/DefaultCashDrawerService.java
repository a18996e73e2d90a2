/*
 * Keeps one cash drawer connection open across calls and maps JavaPOS errors to
 * PeripheralException. The constructor tries once to open, claim, enable and listen, and logs a
 * failure instead of throwing. Each drawer operation first reconnects if needed, and a
 * JposException from the drawer closes the connection so the next call starts again. Status events
 * are logged, and a drawer-closed event records the time that getLastDrawerCloseTime returns.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.PeripheralException;
import com.alvebex.peripheral.javapos.PeripheralInfo;
import com.alvebex.peripheral.javapos.jpos.JposCashDrawer;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a cash drawer.
 *
 * <p>The drawer control is opened on creation if available. It's kept open between calls and only
 * closed on failure or when the device is released.
 */
public class DefaultCashDrawerService implements CashDrawerService {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultCashDrawerService.class);

  private final JposCashDrawer drawer;
  private final CashDrawerConfig config;
  private boolean controlOpen = false;
  private final AtomicReference<Instant> lastDrawerCloseTime = new AtomicReference<>();
  /**
   * One listener object is kept so that remove gets the very instance that was added, because a
   * new method reference would be a different object.
   */
  private final StatusUpdateListener statusListener = this::statusUpdateOccurred;

  public DefaultCashDrawerService() {
    this(null);
  }

  public DefaultCashDrawerService(JposCashDrawer drawer) {
    this.config = CashDrawerConfig.load();
    // The factory is only called when no drawer was passed in.
    this.drawer =
        Objects.requireNonNullElseGet(
            drawer, () -> JposCashDrawerFactory.createCashDrawer(config.logicalName()));
    LOG.info("Use cash drawer class: {}", this.drawer.getClass().getName());
    try {
      openControl();
    } catch (PeripheralException e) {
      LOG.error("Cash drawer is not available.", e);
    }
  }

  /**
   * Null events are ignored, and codes other than open and closed are logged with empty status
   * text.
   */
  void statusUpdateOccurred(StatusUpdateEvent statusEvent) {
    if (statusEvent == null) {
      return;
    }
    String statusText;
    switch (statusEvent.getStatus()) {
      case CashDrawerConst.CASH_SUE_DRAWERCLOSED -> {
        statusText = "CLOSED";
        lastDrawerCloseTime.set(Instant.now());
      }
      case CashDrawerConst.CASH_SUE_DRAWEROPEN -> statusText = "OPENED";
      default -> statusText = "";
    }
    LOG.info("Cash drawer status change [status={}, code={}]", statusText,
        statusEvent.getStatus());
  }

  private void openControl() {
    if (!controlOpen) {
      String logicalName = config.logicalName();
      try {
        LOG.debug("Connect (open) cash drawer with logical name [{}]", logicalName);
        drawer.open(logicalName);

        // This is the JavaPOS claim timeout in milliseconds, which is 5000 unless configured.
        drawer.claim(config.claimTimeout());
        drawer.setDeviceEnabled(true);
        drawer.addStatusUpdateListener(statusListener);

        // Set only after all four steps succeed, so a partly opened control is never treated as
        // open.
        controlOpen = true;
      } catch (JposException | RuntimeException e) {
        // Undoes any partial steps before wrapping the error. closeControl logs rather than
        // throws, so the original cause is kept.
        closeControl();
        throw new PeripheralException(
            "Failed to connect cash drawer with logical name [" + logicalName + "].", e);
      }
    }
  }

  private void closeControl() {
    LOG.debug("Disconnect cash drawer");
    // Cleared first, so even if closing fails the next openControl tries the full sequence again.
    controlOpen = false;
    try {
      // close runs even when disabling fails, e.g. on a device that was never claimed.
      try {
        drawer.removeStatusUpdateListener(statusListener);
        drawer.setDeviceEnabled(false);
      } finally {
        drawer.close();
      }
    } catch (JposException | RuntimeException e) {
      LOG.error("Failed to disconnect cash drawer", e);
    }
  }

  @Override
  public void openDrawer() {
    // This call may throw PeripheralException while reconnecting, before the drawer is touched.
    openControl();
    try {
      LOG.debug("Open cash drawer");
      drawer.openDrawer();
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException("Could not open drawer", e);
    }
  }

  @Override
  public boolean getCapStatus() {
    openControl();
    try {
      LOG.debug("Get cap status");
      return drawer.getCapStatus();
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException("Failed to get CAP status", e);
    }
  }

  @Override
  public boolean isOpen() {
    openControl();
    try {
      LOG.debug("Is drawer open");
      return drawer.getDrawerOpened();
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException("Failed to get CAP status", e);
    }
  }

  @Override
  public Instant getLastDrawerCloseTime() {
    LOG.debug("Get last drawer close time");
    // Returns Instant.EPOCH until a drawer-closed event has been seen.
    return Optional.ofNullable(lastDrawerCloseTime.get()).orElse(Instant.EPOCH);
  }

  @Override
  public PeripheralInfo getPeripheralInfo() {
    // Unlike the drawer operations, this does not reconnect first or close on failure.
    try {
      String deviceControlDescription = this.drawer.getDeviceControlDescription();
      int deviceControlVersion = this.drawer.getDeviceControlVersion();
      String deviceServiceDescription = this.drawer.getDeviceServiceDescription();
      int deviceServiceVersion = this.drawer.getDeviceServiceVersion();
      String physicalDeviceName = this.drawer.getPhysicalDeviceName();
      String physDeviceDescription = this.drawer.getPhysicalDeviceDescription();
      PeripheralInfo info = new PeripheralInfo(
          deviceControlDescription,
          deviceControlVersion,
          deviceServiceDescription,
          deviceServiceVersion,
          physicalDeviceName,
          physDeviceDescription);
      LOG.info("Peripheral info: {}", info);
      return info;
    } catch (JposException e) {
      throw new PeripheralException(e);
    }
  }

  @Override
  public String getHealthText() {
    try {
      return this.drawer.getCheckHealthText();
    } catch (JposException e) {
      throw new PeripheralException(e);
    }
  }

  @Override
  public void releaseDevice() {
    // After release, the next drawer operation reconnects through openControl.
    closeControl();
  }
}
