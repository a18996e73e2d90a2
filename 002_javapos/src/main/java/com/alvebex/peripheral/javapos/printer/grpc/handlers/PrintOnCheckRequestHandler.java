/*
 * Prints text on a check by passing the request's text and front flag to the printer service, then
 * acknowledges with a PrintResponse. If printing throws, the base handle method returns an error
 * print ack instead.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.PrintOnCheckRequest;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;

/**
 * Handles printing on checks.
 */
public class PrintOnCheckRequestHandler extends AbstractPrintHandler {

  public PrintOnCheckRequestHandler() {
    super((input) -> input.getPrintOnCheck().getHeader());
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    PrintOnCheckRequest check = input.getPrintOnCheck();
    printerService.printOnCheck(check.getText().getText(), check.getFront());

    return ack(input);
  }
}
