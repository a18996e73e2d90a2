/*
 * Base for emulated JavaPOS devices that keeps the claimed and enabled flags in memory and holds a
 * list of status update listeners. Every lifecycle and property method except getState first logs
 * the call and then calls the subclass's throwIfDisconnected. Only after that check does it touch
 * any flag, so a disconnected device fails without changing state.
 */
package com.alvebex.peripheral.javapos.emulator;

import com.alvebex.peripheral.javapos.jpos.JposPeripheral;

import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposException;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJposPeripheralEmulator implements JposPeripheral {
  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected final CopyOnWriteArrayList<StatusUpdateListener> statusUpdateListeners =
      new CopyOnWriteArrayList<>();
  protected boolean deviceEnabled;
  protected boolean claimed;
  /**
   * Starts at -1 and nothing in this class changes it; getState returns it without the connection
   * check.
   */
  protected int knownState = -1;

  @Override
  public void open(String name) throws JposException {
    log.debug("open {}", name);
    throwIfDisconnected();
  }

  /**
   * Subclasses throw here to make the calling method fail before any flag changes.
   */
  protected abstract void throwIfDisconnected() throws JposException;

  @Override
  public void close() throws JposException {
    log.debug("close");
    throwIfDisconnected();
  }

  @Override
  public void claim(int timeout) throws JposException {
    log.debug("claim {}", timeout);
    throwIfDisconnected();
    claimed = true;
  }

  @Override
  public void release() throws JposException {
    log.debug("release");
    throwIfDisconnected();
    claimed = false;
    deviceEnabled = false;
  }

  @Override
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    log.debug("set device enabled {}", deviceEnabled);
    throwIfDisconnected();
    this.deviceEnabled = deviceEnabled;
  }

  @Override
  public boolean getDeviceEnabled() throws JposException {
    log.debug("get device enabled");
    throwIfDisconnected();
    return deviceEnabled;
  }

  @Override
  public boolean getClaimed() throws JposException {
    log.debug("get claimed");
    throwIfDisconnected();
    return claimed;
  }

  @Override
  public void checkHealth(int level) throws JposException {
    log.debug("check health {}", level);
    throwIfDisconnected();
    // always healthy
  }

  @Override
  public String getCheckHealthText() throws JposException {
    log.debug("get check health text");
    throwIfDisconnected();
    return "OK";
  }

  @Override
  public int getState() {
    log.debug("get state");
    return knownState;
  }

  /**
   * addIfAbsent keeps each listener at most once, so registering the same listener a second time
   * is ignored; the copy-on-write list lets iteration run while listeners are added or removed.
   */
  public void addStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
    statusUpdateListeners.addIfAbsent(statusUpdateListener);
  }

  public void removeStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
    statusUpdateListeners.remove(statusUpdateListener);
  }
}
