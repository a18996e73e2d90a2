package com.alvebex.peripheral.javapos.printer.grpc;

import com.alvebex.peripheral.javapos.printer.grpc.handlers.PrinterInputHandler;

import peripheral.grpc.proto.printer.v1.PrinterInput.MessageCase;

/** Defines an {@link PrinterInputHandler} map that here is useful in your own implementations. */
public interface PrinterHandlers {

  /**
   * Returns the handler for the given oneof case. Unsupported cases are the implementation's
   * choice.
   */
  PrinterInputHandler getHandler(MessageCase messageCase);
}
