/*
 * Answers a width-budget request with the integer reported by the printer service, returned in a
 * GetWidthBudgetResponse alongside an OK status and the request's correlation id. If the query
 * throws, the error comes back through errorOutput in the same response type.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.GetWidthBudgetResponse;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;

/**
 * Handle get width budget input.
 */
public class GetWidthBudgetHandler extends PrinterInputHandler {

  public GetWidthBudgetHandler() {
    super((input) -> input.getWidthBudget().getHeader());
  }

  @Override
  protected PrinterOutput errorOutput(PrinterStatus status, PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setWidthBudget(
            GetWidthBudgetResponse.newBuilder().setStatus(status).setCorrelationId(getCorrelationId(input)))
        .build();
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    // The value is passed on unchanged; this handler does no range check or conversion of its own.
    int widthBudget = printerService.getWidthBudget();
    return PrinterOutput.newBuilder()
        .setWidthBudget(
            GetWidthBudgetResponse.newBuilder()
                .setWidthBudget(widthBudget)
                .setStatus(okStatus())
                .setCorrelationId(getCorrelationId(input)))
        .build();
  }
}
