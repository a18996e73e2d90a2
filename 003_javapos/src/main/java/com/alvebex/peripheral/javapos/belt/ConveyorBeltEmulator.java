/*
 * Emulates the conveyor belt by delegating to an Emulator.ConveyorBelt. Status changes reported by
 * that belt become StatusUpdateEvents that are passed to every registered listener. Move requests
 * are forwarded only while the belt reports a connection. The configured logical name serves both
 * as the physical device name and as the disconnect error message.
 */
package com.alvebex.peripheral.javapos.belt;

import com.alvebex.peripheral.javapos.emulator.AbstractJposPeripheralEmulator;
import com.alvebex.peripheral.javapos.emulator.Emulator;
import com.alvebex.peripheral.javapos.jpos.JposConveyorBelt;

import jpos.JposException;
import jpos.events.StatusUpdateEvent;

/** Conveyor belt emulator. */
public class ConveyorBeltEmulator extends AbstractJposPeripheralEmulator implements JposConveyorBelt {

  private final ConveyorBeltConfig config = ConveyorBeltConfig.load();

  private final Emulator.ConveyorBelt belt;

  /** Create instance. */
  public ConveyorBeltEmulator() {
    this(Emulator.conveyorBelt());
  }

  /**
   * Create instance.
   *
   * @param belt {@link Emulator.ConveyorBelt}.
   */
  ConveyorBeltEmulator(final Emulator.ConveyorBelt belt) {
    this.belt = belt;
    // The handler is registered during construction, so status changes from the belt reach this
    // instance from then on.
    this.belt.setStatusHandler(this::handleStatusUpdate);
  }

  void handleStatusUpdate(Emulator.ConveyorBelt.ConveyorBeltState state) {
    StatusUpdateEvent evt = state.toEvent(belt);
    // The event's status is stored in knownState before the listeners are called.
    knownState = evt.getStatus();
    statusUpdateListeners.forEach(l -> l.statusUpdateOccurred(evt));
  }

  @Override
  protected void throwIfDisconnected() throws JposException {
    if (!belt.isConnected()) {
      // The error code is -1, and the message is the configured logical name.
      throw new JposException(-1, config.logicalName());
    }
  }

  @Override
  public void moveForward() throws JposException {
    log.debug("move forward belt");
    // The check runs before moving, so a disconnected belt raises an exception instead of being
    // driven.
    throwIfDisconnected();
    belt.moveForward();
  }

  @Override
  public String getPhysicalDeviceName() throws JposException {
    return config.logicalName();
  }
}
