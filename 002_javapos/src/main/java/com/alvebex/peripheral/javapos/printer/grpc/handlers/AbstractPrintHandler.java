package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.printer.Barcode;
import com.alvebex.peripheral.javapos.printer.Barcode.BarcodeTextOption;
import com.alvebex.peripheral.javapos.printer.Barcode.BarcodeType;
import com.alvebex.peripheral.javapos.printer.BitmapStorage;
import com.alvebex.peripheral.javapos.printer.BitmapStorage.Bitmap;
import com.alvebex.peripheral.javapos.printer.NotInCacheException;
import com.alvebex.peripheral.javapos.printer.PrinterService;

import java.util.function.Function;

import peripheral.grpc.proto.printer.v1.BarcodeBlock;
import peripheral.grpc.proto.printer.v1.CachedBitmapBlock;
import peripheral.grpc.proto.printer.v1.Header;
import peripheral.grpc.proto.printer.v1.PrintResponse;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;

/**
 * Base class for handler that will print.
 */
public abstract class AbstractPrintHandler extends PrinterInputHandler {

  /**
   * Bitmap storage that cached-bitmap blocks are looked up in. It is fixed at construction.
   */
  private final BitmapStorage storage;

  /**
   * Create a new print handler, the given function is supposed to extract the {@link Header} from
   * the input class.
   *
   * @param headerGetter the header getter
   */
  protected AbstractPrintHandler(Function<PrinterInput, Header> headerGetter) {
    // Uses BitmapStorage.storage() by default. The two-argument constructor lets subclasses supply
    // another storage.
    this(headerGetter, BitmapStorage.storage());
  }

  /**
   * Create a new print handler, the given function is supposed to extract the {@link Header} from
   * the input class. Use the given bitmap storage.
   *
   * @param headerGetter the header getter
   * @param storage the bitmap storage
   */
  protected AbstractPrintHandler(
      Function<PrinterInput, Header> headerGetter, BitmapStorage storage) {
    super(headerGetter);
    this.storage = storage;
  }

  /**
   * Every print handler answers with a PrintResponse on failure as well as on success. The
   * request's correlation id is echoed back.
   */
  @Override
  protected PrinterOutput errorOutput(PrinterStatus status, PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setPrintAck(PrintResponse.newBuilder().setStatus(status).setCorrelationId(getCorrelationId(input)))
        .build();
  }

  protected PrinterOutput ack(PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setPrintAck(PrintResponse.newBuilder().setStatus(okStatus()).setCorrelationId(getCorrelationId(input)))
        .build();
  }

  /**
   * An unknown checksum throws NotInCacheException before anything is sent to the printer.
   */
  protected void printCachedBitmap(PrinterService printerService, CachedBitmapBlock block) {
    // Retrieve the cacheIndex and print the cached image.
    Bitmap bitmap = throwIfNotCached(block.getImageCrc32());
    printerService.printCachedBitmap(bitmap.cacheIndex());
  }

  protected void printBarcode(PrinterService printerService, BarcodeBlock block) {
    // Text is checked first. A block carrying both text and data prints a barcode from the text
    // and ignores the data.
    if (block.hasBarcodeText()) {

      // Verify if type is set, otherwise set to null.
      BarcodeType barcodeType = null;
      if (block.hasType()) {
        // valueOf needs the proto enum name to match a BarcodeType constant exactly, or it throws
        // IllegalArgumentException. handle reports that as UNKNOWN_ERROR.
        barcodeType = BarcodeType.valueOf(block.getType().name());
      }

      // If text option is "above", print the barcode code above the bar code, if not: below.
      BarcodeTextOption textOption = BarcodeTextOption.BELOW;
      if (block.hasTextOption()) {
        textOption = BarcodeTextOption.valueOf(block.getTextOption().name());
      }

      // Print the barcode.
      printerService.printBarcode(new Barcode(block.getBarcodeText(), barcodeType, textOption));
    } else if (block.hasBarcodeData()) {
      // Print the given image data bytes
      printerService.printImage(block.getBarcodeData().toByteArray());
    } else {
      // handle reports this as UNKNOWN_ERROR with this message.
      throw new IllegalArgumentException(
          "Incomplete barcode block, neither next nor data is set");
    }
  }

  /**
   * Check if the bitmap is in the cache.
   *
   * @param imageCrc32 the crc32 checksum of the image
   * @return the bitmap, if exists
   * @throws NotInCacheException if no bitmap is found for the given id.
   */
  protected Bitmap throwIfNotCached(long imageCrc32) {
    // The exception carries the checksum, so the error status can name the missing image.
    return storage
        .getBitmap(imageCrc32)
        .orElseThrow(
            () ->
                new NotInCacheException(
                    "The image with checksum [" + imageCrc32 + "] was not found in the cache.",
                    imageCrc32));
  }
}
