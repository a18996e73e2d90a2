/*
 * Implements the JavaPOS cash drawer interface on top of an Emulator.CashDrawer instead of a
 * device service. Drawer actions and the connection check go to the emulator, while the claim and
 * enable states are only flags kept here. Status updates pushed by the emulator are turned into
 * StatusUpdateEvents, stored as the last known state and passed to every registered listener. Most
 * methods first check that the emulated drawer is connected and throw JposException if it is not.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.emulator.Emulator;
import com.alvebex.peripheral.javapos.jpos.JposCashDrawer;

import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CashDrawerEmulator implements JposCashDrawer {

  private static final Logger LOG = LoggerFactory.getLogger(CashDrawerEmulator.class);

  /**
   * Copy-on-write lets listeners be added or removed while an event is being delivered, without
   * ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<StatusUpdateListener> listeners = new CopyOnWriteArrayList<>();
  private final CashDrawerConfig config;
  private final Emulator.CashDrawer drawer;

  private boolean deviceEnabled;
  private boolean claimed;
  // -1 until the first status update has been received
  private int knownState = -1;

  /** Create instance. */
  public CashDrawerEmulator() {
    this(Emulator.cashDrawer());
  }

  /**
   * Create instance.
   *
   * @param drawer the drawer to use
   */
  CashDrawerEmulator(Emulator.CashDrawer drawer) {
    this.config = CashDrawerConfig.load();
    this.drawer = drawer;
    // Registering here means updates are delivered from construction on, before open or claim is
    // called.
    this.drawer.setStatusHandler(this::handleStatusUpdate);
  }

  void handleStatusUpdate(Emulator.CashDrawer.CashDrawerState state) {
    StatusUpdateEvent event = state.toEvent(drawer);
    // Stored before notifying, so a listener that calls getState sees the new status.
    knownState = event.getStatus();
    listeners.forEach(l -> l.statusUpdateOccurred(event));
  }

  private void throwIfDisconnected() throws JposException {
    if (!drawer.isCashDrawerConnected()) {
      // Uses error code -1, with the configured logical name as the message.
      throw new JposException(-1, config.logicalName());
    }
  }

  @Override
  public void openDrawer() throws JposException {
    LOG.debug("open drawer");
    throwIfDisconnected();
    drawer.openDrawer();
  }

  @Override
  public boolean getDrawerOpened() throws JposException {
    LOG.debug("get drawer opened");
    throwIfDisconnected();
    return drawer.getDrawerOpened();
  }

  @Override
  public void addStatusUpdateListener(StatusUpdateListener listener) {
    // Adding the same listener twice keeps one entry, so it is notified once per event.
    listeners.addIfAbsent(listener);
  }

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener listener) {
    listeners.remove(listener);
  }

  @Override
  public boolean getCapStatus() throws JposException {
    LOG.debug("get cap status");
    throwIfDisconnected();
    return true;
  }

  @Override
  public void open(String name) throws JposException {
    LOG.debug("open {}", name);
    throwIfDisconnected();
  }

  @Override
  public void close() throws JposException {
    LOG.debug("close");
    throwIfDisconnected();
  }

  @Override
  public void claim(int timeout) throws JposException {
    LOG.debug("claim {}", timeout);
    throwIfDisconnected();
    // Only a flag: the timeout is logged but not used, and claiming never blocks.
    this.claimed = true;
  }

  @Override
  public void release() throws JposException {
    LOG.debug("release");
    throwIfDisconnected();
    this.claimed = false;
    // Release also disables, so getDeviceEnabled reports false until the device is enabled again.
    this.deviceEnabled = false;
  }

  @Override
  public void setDeviceEnabled(boolean enable) throws JposException {
    LOG.debug("set device enabled {}", enable);
    throwIfDisconnected();
    this.deviceEnabled = enable;
  }

  @Override
  public boolean getDeviceEnabled() throws JposException {
    LOG.debug("get device enabled");
    throwIfDisconnected();
    return deviceEnabled;
  }

  @Override
  public boolean getClaimed() throws JposException {
    LOG.debug("get claimed");
    throwIfDisconnected();
    return claimed;
  }

  @Override
  public void checkHealth(int level) throws JposException {
    LOG.debug("check health {}", level);
    throwIfDisconnected();
  }

  @Override
  public String getCheckHealthText() throws JposException {
    LOG.debug("get check health text");
    throwIfDisconnected();
    return "OK";
  }

  @Override
  public int getState() {
    LOG.debug("get state");
    // Has no connection check and returns -1 until the emulator has sent a status update.
    return knownState;
  }

  @Override
  public String getPhysicalDeviceName() throws JposException {
    return config.logicalName();
  }
}
