/*
 * Prints one barcode block through the shared printBarcode logic and acknowledges with a
 * PrintResponse. A block with neither text nor data throws IllegalArgumentException, which handle
 * turns into an UNKNOWN_ERROR print ack.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;

/**
 * Handles {@link PrinterInput#hasPrintBarcode()} inputs.
 */
public class PrintBarcodeHandler extends AbstractPrintHandler {

  public PrintBarcodeHandler() {
    super((input) -> input.getPrintBarcode().getHeader());
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    printBarcode(printerService, input.getPrintBarcode().getBarcode());
    return ack(input);
  }
}
