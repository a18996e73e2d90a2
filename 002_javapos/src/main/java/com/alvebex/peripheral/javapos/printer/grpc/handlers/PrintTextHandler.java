/*
 * Prints the text of a print-text request with one printer service call, then acknowledges with a
 * PrintResponse carrying OK and the correlation id, or an error status if printing throws.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;

/**
 * Handles {@link PrinterInput#hasPrintText()} inputs.
 */
public class PrintTextHandler extends AbstractPrintHandler {

  public PrintTextHandler() {
    super((input) -> input.getPrintText().getHeader());
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    printerService.print(input.getPrintText().getText().getText());
    return ack(input);
  }
}
