package com.alvebex.peripheral.javapos.belt.grpc;

import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.peripheral.javapos.belt.grpc.handlers.ConveyorBeltInputHandler;

/**
 * Maps each input message case to the handler that turns it into a response.
 */
public interface ConveyorBeltHandlers {
  /**
   * Get handler for input message case.
   *
   * @param messageCase message enum
   * @return ConveyorBeltInputHandler
   * @throws IllegalStateException if no handler exists for message case
   */
  ConveyorBeltInputHandler getHandler(ConveyorBeltInput.MessageCase messageCase);
}
