/*
 * Maps each ConveyorBeltInput message case to its handler. The only registered case is
 * MOVE_FORWARD, so getHandler throws IllegalStateException for every other case.
 */
package com.alvebex.peripheral.javapos.belt.grpc;

import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.peripheral.javapos.belt.grpc.handlers.ConveyorBeltInputHandler;
import com.alvebex.peripheral.javapos.belt.grpc.handlers.MoveForwardHandler;

import java.util.EnumMap;

class ConveyorBeltHandlersRegistry implements ConveyorBeltHandlers {
  /**
   * EnumMap keyed by the generated message-case enum; get returns null for cases that were never
   * put.
   */
  private final EnumMap<ConveyorBeltInput.MessageCase, ConveyorBeltInputHandler> handlers =
      new EnumMap<>(ConveyorBeltInput.MessageCase.class);

  /** Create instance. */
  public ConveyorBeltHandlersRegistry() {
    handlers.put(ConveyorBeltInput.MessageCase.MOVE_FORWARD, new MoveForwardHandler());
  }

  @Override
  public ConveyorBeltInputHandler getHandler(ConveyorBeltInput.MessageCase messageCase) {
    var handler = handlers.get(messageCase);
    // A null result here means the case is unregistered.
    if (handler == null) {
      throw new IllegalStateException("No handler for message: " + messageCase);
    }
    return handler;
  }
}
