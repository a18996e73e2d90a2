/*
 * Declares the JavaPOS belt device, whose one added operation moves the belt forward.
 */
package com.alvebex.peripheral.javapos.jpos;

import jpos.JposException;

/** Adds the belt movement on top of the lifecycle in JposPeripheral. */
public interface JposConveyorBelt extends JposPeripheral {

  void moveForward() throws JposException;
}
