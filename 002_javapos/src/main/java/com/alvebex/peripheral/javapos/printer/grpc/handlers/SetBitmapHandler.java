/*
 * Stores an uploaded image under its CRC32 and registers it with the printer, so later print
 * requests can refer to it by checksum. execute writes the bytes to the bitmap storage, which
 * returns a Bitmap with a cache index and a resource. That index and the resource, as a URL, then
 * go to the printer service.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.PeripheralException;
import com.alvebex.peripheral.javapos.printer.BitmapStorage;
import com.alvebex.peripheral.javapos.printer.BitmapStorage.Bitmap;
import com.alvebex.peripheral.javapos.printer.PrinterService;

import java.io.IOException;

import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;
import peripheral.grpc.proto.printer.v1.SetBitmapRequest;
import peripheral.grpc.proto.printer.v1.SetBitmapResponse;

/**
 * Handle set bitmap input.
 */
public class SetBitmapHandler extends PrinterInputHandler {

  private final BitmapStorage storage;

  public SetBitmapHandler() {
    this(BitmapStorage.storage());
  }

  public SetBitmapHandler(BitmapStorage storage) {
    super((input) -> input.getSetBitmap().getHeader());
    this.storage = storage;
  }

  @Override
  protected PrinterOutput errorOutput(PrinterStatus status, PrinterInput input) {
    return PrinterOutput.newBuilder()
        .setSetBitmap(
            SetBitmapResponse.newBuilder().setStatus(status).setCorrelationId(getCorrelationId(input)))
        .build();
  }

  @Override
  protected PrinterOutput execute(PrinterService printerService, PrinterInput input) {
    SetBitmapRequest request = input.getSetBitmap();
    // The image type's enum name, lowercased, serves as the extension passed to storage; it is
    // also quoted in the error message below.
    String extension = request.getImageType().name().toLowerCase();
    try {
      // Store the image data in the bitmap storage.
      Bitmap bitmap =
          storage.storeBitmap(request.getImageCrc32(), extension, request.getImageData().toByteArray());

      // Register the stored image with the printer at its cache index.
      printerService.setBitmap(bitmap.cacheIndex(), bitmap.resource().toURL());

      return PrinterOutput.newBuilder()
          .setSetBitmap(
              SetBitmapResponse.newBuilder()
                  .setStatus(okStatus())
                  .setCorrelationId(getCorrelationId(input)))
          .build();

    } catch (IOException e) {
      // An IOException raised anywhere in the try block is wrapped in a PeripheralException
      // without a JposException cause. handle therefore replies UNKNOWN_ERROR, with this message
      // naming the checksum and extension.
      throw new PeripheralException(
          "Could not create image URL for image with CRC32 ["
              + request.getImageCrc32()
              + "] and extension ["
              + extension
              + "].",
          e);
    }
  }
}
