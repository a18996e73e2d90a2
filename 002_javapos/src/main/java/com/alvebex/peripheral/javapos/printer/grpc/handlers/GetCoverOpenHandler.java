/*
 * Reports whether the printer cover is open. execute queries the printer service once and wraps
 * the boolean in a GetCoverOpenResponse with an OK status and the correlation id from the
 * cover-open header. If the query throws, the base handle method routes the failure to
 * errorOutput, which returns the same response type with the error status and correlation id but
 * no cover flag.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.GetCoverOpenResponse;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;

/**
 * Handle get cover open input.
 */
public class GetCoverOpenHandler extends PrinterInputHandler {

  public GetCoverOpenHandler() {
    super((input) -> input.getCoverOpen().getHeader());
  }

  @Override
  protected PrinterOutput errorOutput(PrinterStatus status, PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setCoverOpen(
            GetCoverOpenResponse.newBuilder().setStatus(status).setCorrelationId(getCorrelationId(input)))
        .build();
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    boolean coverOpen = printerService.getCoverOpen();
    return PrinterOutput.newBuilder()
        .setCoverOpen(
            GetCoverOpenResponse.newBuilder()
                .setCoverOpen(coverOpen)
                .setStatus(okStatus())
                .setCorrelationId(getCorrelationId(input)))
        .build();
  }
}
