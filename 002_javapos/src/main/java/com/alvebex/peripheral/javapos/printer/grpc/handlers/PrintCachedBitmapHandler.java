/*
 * Prints a bitmap already registered with the printer, looked up by its CRC32 in the bitmap
 * storage. If no entry exists, NotInCacheException reaches handle, and the ack carries
 * IMAGE_NOT_IN_CACHE with that checksum.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.BitmapStorage;
import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;

/**
 * Handles {@link PrinterInput#hasPrintCachedBitmap()} inputs.
 */
public class PrintCachedBitmapHandler extends AbstractPrintHandler {

  public PrintCachedBitmapHandler() {
    this(BitmapStorage.storage());
  }

  /**
   * Package-private constructor that takes the storage the lookup uses in place of the default
   * one.
   */
  PrintCachedBitmapHandler(BitmapStorage storage) {
    super((input) -> input.getPrintCachedBitmap().getHeader(), storage);
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    printCachedBitmap(printerService, input.getPrintCachedBitmap().getCachedBitmap());
    return ack(input);
  }
}
