/*
 * Forwards every JposCashDrawer call unchanged to a JavaPOS cash drawer control, passing results
 * and JposExceptions straight through. It adds no state or checks of its own, so the order of
 * open, claim and enable is whatever the caller does.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.jpos.JposCashDrawer;

import jpos.CashDrawer;
import jpos.CashDrawerControl114;
import jpos.JposException;
import jpos.events.StatusUpdateListener;

/**
 * {@link JposCashDrawer} that delegates all calls to a JavaPOS {@link CashDrawerControl114}.
 */
public class CashDrawerReal implements JposCashDrawer {

  /**
   * All calls go to this control, which is fixed at construction.
   */
  private final CashDrawerControl114 drawer;

  public CashDrawerReal() {
    // jpos.CashDrawer is the standard JavaPOS device control, which binds to a device service only
    // when open is called with a logical name.
    this(new CashDrawer());
  }

  public CashDrawerReal(CashDrawerControl114 drawer) {
    // Lets another CashDrawerControl114 implementation be supplied in place of the default
    // control.
    this.drawer = drawer;
  }

  @Override
  public void openDrawer() throws JposException {
    drawer.openDrawer();
  }

  @Override
  public boolean getDrawerOpened() throws JposException {
    return drawer.getDrawerOpened();
  }

  @Override
  public void addStatusUpdateListener(StatusUpdateListener listener) {
    // Listeners are registered on the control itself, so events come from its service and not from
    // this wrapper.
    drawer.addStatusUpdateListener(listener);
  }

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener listener) {
    drawer.removeStatusUpdateListener(listener);
  }

  @Override
  public boolean getCapStatus() throws JposException {
    return drawer.getCapStatus();
  }

  @Override
  public void open(String name) throws JposException {
    drawer.open(name);
  }

  @Override
  public void close() throws JposException {
    drawer.close();
  }

  @Override
  public void claim(int timeout) throws JposException {
    drawer.claim(timeout);
  }

  @Override
  public void release() throws JposException {
    // Release is forwarded as is, and any effect on the enabled state is left to the control.
    drawer.release();
  }

  @Override
  public void setDeviceEnabled(boolean enable) throws JposException {
    drawer.setDeviceEnabled(enable);
  }

  @Override
  public boolean getDeviceEnabled() throws JposException {
    return drawer.getDeviceEnabled();
  }

  @Override
  public boolean getClaimed() throws JposException {
    return drawer.getClaimed();
  }

  @Override
  public void checkHealth(int level) throws JposException {
    drawer.checkHealth(level);
  }

  @Override
  public String getCheckHealthText() throws JposException {
    return drawer.getCheckHealthText();
  }

  @Override
  public int getState() {
    return drawer.getState();
  }

  @Override
  public String getDeviceControlDescription() throws JposException {
    // This getter and the following five supply the fields that
    // DefaultCashDrawerService.getPeripheralInfo reads.
    return drawer.getDeviceControlDescription();
  }

  @Override
  public int getDeviceControlVersion() throws JposException {
    return drawer.getDeviceControlVersion();
  }

  @Override
  public String getDeviceServiceDescription() throws JposException {
    return drawer.getDeviceServiceDescription();
  }

  @Override
  public int getDeviceServiceVersion() throws JposException {
    return drawer.getDeviceServiceVersion();
  }

  @Override
  public String getPhysicalDeviceName() throws JposException {
    return drawer.getPhysicalDeviceName();
  }

  @Override
  public String getPhysicalDeviceDescription() throws JposException {
    return drawer.getPhysicalDeviceDescription();
  }
}
