/*
 * Answers a cut-paper request by asking the printer service to cut, then replying with an OK
 * status and the request's correlation id. If the cut throws, the base handle method turns the
 * exception into a CutPaperResponse that carries the error status instead.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.CutPaperResponse;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;

/**
 * Handle cut paper input.
 */
public class CutPaperHandler extends PrinterInputHandler {

  public CutPaperHandler() {
    // The header getter reads the cut-paper message, so correlation ids in both replies come from
    // that header.
    super((input) -> input.getCutPaper().getHeader());
  }

  @Override
  protected PrinterOutput errorOutput(PrinterStatus status, PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setCutPaper(
            CutPaperResponse.newBuilder().setStatus(status).setCorrelationId(getCorrelationId(input)))
        .build();
  }

  @Override
  public PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    printerService.cutPaper();
    return PrinterOutput.newBuilder()
        .setCutPaper(
            CutPaperResponse.newBuilder()
                .setCorrelationId(getCorrelationId(input))
                .setStatus(okStatus()))
        .build();
  }
}
