/*
 * Holds the printer settings that load reads once. Each value comes from an environment variable
 * with the Config constant's name, else a system property, else the built-in default.
 * DefaultPrinterService uses these settings for the logical name, feeds, cut distance, barcode
 * size and type, width budget, claim timeout and bitmap handling.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.EnvConfig;

import java.util.Map;
import java.util.function.Supplier;

public record PrinterConfig(
    String logicalName,
    int preCutFeed,
    int postCutFeed,
    int cutDistance,
    int barcodeHeight,
    int barcodeWidth,
    Barcode.BarcodeType barcodeType,
    int widthBudget,
    int claimTimeout,
    long bitmapSleepMillis,
    boolean bitmapPrintImageUsesTmpFile,
    boolean shouldPrintCode128RawData) {
  /**
   * This field is static, non-final and package-private, so another map source can replace
   * System.getenv before load is called.
   */
  static Supplier<Map<String, String>> envSupplier = System::getenv;

  /**
   * Parsing happens here. For example, an unknown barcode type name makes valueOf throw
   * IllegalArgumentException, and a bad sleep value makes parseLong throw NumberFormatException.
   */
  public static PrinterConfig load() {
    return new PrinterConfig(
        Config.PRINTER_LOGICAL_NAME.read(),
        Config.PRINTER_PRE_CUT_FEED.readInt(),
        Config.PRINTER_POST_CUT_FEED.readInt(),
        Config.PRINTER_CUT_DISTANCE.readInt(),
        Config.PRINTER_BARCODE_HEIGHT.readInt(),
        Config.PRINTER_BARCODE_WIDTH.readInt(),
        Config.PRINTER_BARCODE_TYPE.read(Barcode.BarcodeType::valueOf),
        Config.PRINTER_WIDTH_BUDGET.readInt(),
        Config.PRINTER_CLAIM_TIMEOUT.readInt(),
        Config.PRINTER_BITMAP_SLEEP_MILLIS.read(Long::parseLong),
        Config.PRINTER_BITMAP_PRINT_IMAGE_USES_TMP_FILE.readBoolean(),
        Config.PRINTER_BARCODE_CODE128_USE_RAW_DATA.readBoolean());
  }

  enum Config implements EnvConfig {
    PRINTER_LOGICAL_NAME("printer.logicalName", "POSPrinter"),
    PRINTER_PRE_CUT_FEED("printer.preCutFeed", "5"),
    PRINTER_POST_CUT_FEED("printer.postCutFeed", "0"),
    PRINTER_CUT_DISTANCE("printer.cutDistance", "95"),
    PRINTER_BARCODE_HEIGHT("printer.barcodeHeight", "100"),
    PRINTER_BARCODE_WIDTH("printer.barcodeWidth", "42"),
    /**
     * This default must match a BarcodeType constant name exactly, because load resolves it with
     * valueOf.
     */
    PRINTER_BARCODE_TYPE("printer.barcodeType", "INTERLEAVED_2_5"),
    PRINTER_WIDTH_BUDGET("printer.widthBudget", "42"),
    PRINTER_CLAIM_TIMEOUT("printer.claimTimeout", "0"),
    PRINTER_BITMAP_SLEEP_MILLIS("printer.bitmapSleepMillis", "0"),
    PRINTER_BITMAP_PRINT_IMAGE_USES_TMP_FILE("printer.bitmapPrintImageUsesTmpFile", "false"),
    PRINTER_BARCODE_CODE128_USE_RAW_DATA("printer.barcodeCode128UseRawData", "false");

    private final String propertyName;
    private final String defaultValue;

    Config(String propertyName, String defaultValue) {
      this.propertyName = propertyName;
      this.defaultValue = defaultValue;
    }

    @Override
    public String read() {
      // The environment variable wins over the property. Example: PRINTER_WIDTH_BUDGET=48 together
      // with -Dprinter.widthBudget=32 gives 48, and with neither set the result is "42". The
      // property is looked up even when the environment variable is present.
      return envSupplier.get().getOrDefault(name(), System.getProperty(propertyName, defaultValue));
    }
  }
}
