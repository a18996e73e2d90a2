/*
 * Releases the printer, empties the bitmap storage, and replies with a ReleaseDeviceResponse
 * carrying the status and correlation id.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.BitmapStorage;
import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;
import peripheral.grpc.proto.printer.v1.ReleaseDeviceResponse;

/**
 * Handle release device input.
 */
public class ReleaseDeviceHandler extends PrinterInputHandler {

  /**
   * The storage emptied on release. The no-argument constructor uses BitmapStorage.storage(), the
   * same default the print handlers use to look up bitmaps.
   */
  private final BitmapStorage storage;

  public ReleaseDeviceHandler() {
    this(BitmapStorage.storage());
  }

  public ReleaseDeviceHandler(BitmapStorage storage) {
    super((input) -> input.getReleaseDevice().getHeader());
    this.storage = storage;
  }

  @Override
  protected PrinterOutput errorOutput(PrinterStatus status, PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setReleaseDevice(
            ReleaseDeviceResponse.newBuilder()
                .setStatus(status)
                .setCorrelationId(getCorrelationId(input)))
        .build();
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    printerService.releaseDevice();
    // After this, cached-bitmap prints fail with IMAGE_NOT_IN_CACHE until images are set again. If
    // releaseDevice throws, this line is skipped and the storage keeps its entries.
    storage.clear();

    return PrinterOutput.newBuilder()
        .setReleaseDevice(
            ReleaseDeviceResponse.newBuilder()
                .setStatus(okStatus())
                .setCorrelationId(getCorrelationId(input)))
        .build();
  }
}
