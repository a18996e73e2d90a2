/*
 * Resolves each incoming PrinterInput message case to the handler that serves it. The constructor
 * fills an EnumMap with one handler instance per supported case, and that same instance then
 * serves every message of its case. getHandler is a plain lookup that fails loudly for any case
 * left unmapped.
 */
package com.alvebex.peripheral.javapos.printer.grpc;

import com.alvebex.peripheral.javapos.printer.grpc.handlers.CutPaperHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.GetCoverOpenHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.GetPeripheralInfoHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.GetPeripheralStatusHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.GetWidthBudgetHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.PrintBarcodeHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.PrintCachedBitmapHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.PrintOnCheckRequestHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.PrintReceiptHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.PrintTextHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.PrinterInputHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.ReleaseDeviceHandler;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.SetBitmapHandler;

import java.util.EnumMap;
import java.util.Map;

import peripheral.grpc.proto.printer.v1.PrinterInput.MessageCase;

class PrinterHandlersRegistry implements PrinterHandlers {

  /**
   * EnumMap keeps its keys in enum order and rejects null keys on put; a lookup with null just
   * returns null and falls into the error below.
   */
  private final Map<MessageCase, PrinterInputHandler> handlers =
      new EnumMap<>(MessageCase.class);

  /**
   * Registers twelve cases; a message case added to the protocol has no handler until a line is
   * added here.
   */
  PrinterHandlersRegistry() {
    handlers.put(MessageCase.CUT_PAPER, new CutPaperHandler());
    handlers.put(MessageCase.COVER_OPEN, new GetCoverOpenHandler());
    handlers.put(MessageCase.SET_BITMAP, new SetBitmapHandler());
    handlers.put(MessageCase.WIDTH_BUDGET, new GetWidthBudgetHandler());
    handlers.put(MessageCase.PRINT_RECEIPT, new PrintReceiptHandler());
    handlers.put(MessageCase.PRINT_TEXT, new PrintTextHandler());
    handlers.put(MessageCase.PRINT_BARCODE, new PrintBarcodeHandler());
    handlers.put(MessageCase.PERIPHERAL_INFO, new GetPeripheralInfoHandler());
    handlers.put(MessageCase.PERIPHERAL_STATUS, new GetPeripheralStatusHandler());
    handlers.put(MessageCase.PRINT_CACHED_BITMAP, new PrintCachedBitmapHandler());
    handlers.put(MessageCase.PRINT_ON_CHECK, new PrintOnCheckRequestHandler());
    handlers.put(MessageCase.RELEASE_DEVICE, new ReleaseDeviceHandler());
  }

  @Override
  public PrinterInputHandler getHandler(MessageCase messageCase) {
    final var handler = handlers.get(messageCase);
    if (handler == null) {
      // This covers unregistered cases, including MESSAGE_NOT_SET when an input carries no
      // message, and the exception escapes to the caller instead of returning null.
      throw new IllegalStateException("No handler for message: " + messageCase);
    }
    return handler;
  }
}
