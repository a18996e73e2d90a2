/*
 * Prints a receipt made of ordered blocks of text, barcodes, cached bitmaps and paper cuts.
 * execute first checks every cached-bitmap checksum against the storage. It then walks the blocks
 * in order, sending each one to the printer service or to the shared print helpers, and finally
 * acknowledges.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.PeripheralException;
import com.alvebex.peripheral.javapos.printer.BitmapStorage;
import com.alvebex.peripheral.javapos.printer.PrinterService;

import peripheral.grpc.proto.printer.v1.PrintReceiptRequest;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;

/**
 * Handles {@link PrinterInput#hasPrintReceipt()} inputs.
 */
public class PrintReceiptHandler extends AbstractPrintHandler {

  public PrintReceiptHandler() {
    this(BitmapStorage.storage());
  }

  PrintReceiptHandler(BitmapStorage storage) {
    super((input) -> input.getPrintReceipt().getHeader(), storage);
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {

    // First check that all cached bitmaps are present in the cache.
    input
        .getPrintReceipt()
        .getBlocksList()
        .stream()
        .filter(b -> b.getBlockCase().equals(PrintReceiptRequest.Block.BlockCase.CACHED_BITMAP))
        .map(b -> b.getCachedBitmap().getImageCrc32())
        .forEach(this::throwIfNotCached);

    // Missing bitmaps are rejected before this loop, so a receipt that references an uncached
    // image prints nothing at all. Other failures, such as an incomplete barcode block, still stop
    // the loop after earlier blocks have already printed.
    for (PrintReceiptRequest.Block block : input.getPrintReceipt().getBlocksList()) {
      switch (block.getBlockCase()) {
        case TEXT:
          printerService.print(block.getText().getText());
          break;
        case BARCODE:
          printBarcode(printerService, block.getBarcode());
          break;
        case CACHED_BITMAP:
          printCachedBitmap(printerService, block.getCachedBitmap());
          break;
        case CUT_PAPER:
          printerService.cutPaper();
          break;
        // An unset block lands here and throws a PeripheralException without a JposException
        // cause, so the ack reports UNKNOWN_ERROR.
        default:
          throw new PeripheralException("Unknown block: [" + block.getBlockCase() + "].");
      }
    }
    return ack(input);
  }
}
