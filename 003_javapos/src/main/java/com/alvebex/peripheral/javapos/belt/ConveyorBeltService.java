package com.alvebex.peripheral.javapos.belt;

import com.alvebex.peripheral.javapos.PeripheralService;

/** Conveyor belt service. */
public interface ConveyorBeltService extends PeripheralService {
  /** Move forward. */
  void moveForward();
}
