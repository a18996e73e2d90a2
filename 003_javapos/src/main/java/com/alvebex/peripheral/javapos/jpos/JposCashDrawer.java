/*
 * Declares a cash drawer's operations on top of the shared lifecycle: opening the drawer, reading
 * its open and cap status, and registering status listeners.
 */
package com.alvebex.peripheral.javapos.jpos;

import jpos.JposException;
import jpos.events.StatusUpdateListener;

/** Adds cash drawer operations on top of the lifecycle in JposPeripheral. */
public interface JposCashDrawer extends JposPeripheral {

  void openDrawer() throws JposException;

  boolean getDrawerOpened() throws JposException;

  boolean getCapStatus() throws JposException;

  /**
   * Listeners receive the status events the drawer reports.
   */
  void addStatusUpdateListener(StatusUpdateListener listener);

  void removeStatusUpdateListener(StatusUpdateListener listener);
}
