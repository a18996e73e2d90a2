/*
 * Returns device descriptions from the printer service as a GetPeripheralInfoResponse. execute
 * copies six values from the PeripheralInfo record into the nested proto message. If the lookup
 * throws, the base handle method maps the exception into the same response type, carrying only the
 * status and correlation id.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.PeripheralInfo;
import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.GetPeripheralInfoResponse;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;

/**
 * Handle get peripheral info input.
 */
public class GetPeripheralInfoHandler extends PrinterInputHandler {

  public GetPeripheralInfoHandler() {
    super((input) -> input.getPeripheralInfo().getHeader());
  }

  @Override
  protected PrinterOutput errorOutput(PrinterStatus status, PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setPeripheralInfo(
            GetPeripheralInfoResponse.newBuilder()
                .setStatus(status)
                .setCorrelationId(getCorrelationId(input)))
        .build();
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    // The two version values pass through String.valueOf before they are set, while the four
    // descriptions and the name are set as they are. If any of those four text values is null, the
    // protobuf setter throws, and handle returns an UNKNOWN_ERROR response instead of partial
    // info.
    PeripheralInfo info = printerService.getPeripheralInfo();
    return PrinterOutput.newBuilder()
        .setPeripheralInfo(
            GetPeripheralInfoResponse.newBuilder()
                .setPeripheralInfo(
                    GetPeripheralInfoResponse.PeripheralInfo.newBuilder()
                        .setDeviceControlDescription(info.deviceControlDescription())
                        .setDeviceControlVersion(String.valueOf(info.deviceControlVersion()))
                        .setDeviceServiceDescription(info.deviceServiceDescription())
                        .setDeviceServiceVersion(String.valueOf(info.deviceServiceVersion()))
                        .setPhysicalDeviceDescription(info.physicalDeviceDescription())
                        .setPhysicalDeviceName(info.physicalDeviceName())
                        .build())
                .setStatus(okStatus())
                .setCorrelationId(getCorrelationId(input)))
        .build();
  }
}
