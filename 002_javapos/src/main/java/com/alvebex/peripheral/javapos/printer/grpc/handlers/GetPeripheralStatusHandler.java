/*
 * Answers a status request with the printer service's health text, wrapped in a
 * GetPeripheralStatusResponse with an OK status and the correlation id from the peripheral-status
 * header. If reading the health throws, the base handle method returns the same response type
 * carrying only the error status and correlation id.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.GetPeripheralStatusResponse;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;

/**
 * Handle peripheral status input.
 */
public class GetPeripheralStatusHandler extends PrinterInputHandler {

  public GetPeripheralStatusHandler() {
    super((input) -> input.getPeripheralStatus().getHeader());
  }

  @Override
  protected PrinterOutput errorOutput(PrinterStatus status, PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setPeripheralStatus(
            GetPeripheralStatusResponse.newBuilder()
                .setStatus(status)
                .setCorrelationId(getCorrelationId(input)))
        .build();
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    // A null health text would make the protobuf setter throw, which handle reports as an
    // UNKNOWN_ERROR response.
    String health = printerService.getHealthText();
    return PrinterOutput.newBuilder()
        .setPeripheralStatus(
            GetPeripheralStatusResponse.newBuilder()
                .setHealth(health)
                .setStatus(okStatus())
                .setCorrelationId(getCorrelationId(input)))
        .build();
  }
}
