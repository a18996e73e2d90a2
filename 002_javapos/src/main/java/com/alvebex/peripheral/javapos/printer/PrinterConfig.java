package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.EnvConfig;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Config for printer properties.
 */
public record PrinterConfig(
    /** Logical name for the printer. */
    String logicalName,

    /** Number of feed lines before cutting the paper. */
    int preCutFeed,

    /** Number of feed lines after cutting the paper. */
    int postCutFeed,

    /**
     * Cut distance when cutting paper.
     */
    int cutDistance,

    /** Height for barcode. */
    int barcodeHeight,

    /** Width for barcode. */
    int barcodeWidth,

    /** Barcode type. */
    Barcode.BarcodeType barcodeType,

    /**
     * Receipt width. Should be supported line column values set in setRecLineChars().
     */
    int widthBudget,

    /**
     * Claim timeout in milliseconds.
     */
    int claimTimeout,

    /** A 'safety' time delay in ms after sending bitmap to printer. */
    long bitmapSleepMillis) {

  /**
   * Consulted on every read, so whatever supplier is set here decides where environment values
   * come from.
   */
  static Supplier<Map<String, String>> envSupplier = System::getenv;

  /**
   * Load the config.
   *
   * @return the loaded config
   */
  public static PrinterConfig load() {
    // Each value is read once per load. An unknown barcode type name throws
    // IllegalArgumentException from valueOf, and a non-numeric sleep value throws
    // NumberFormatException.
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
        Config.PRINTER_BITMAP_SLEEP_MILLIS.read(Long::parseLong));
  }

  /**
   * Each constant pairs an environment variable, named after the constant itself, with a system
   * property name and a string default.
   */
  enum Config implements EnvConfig {
    PRINTER_LOGICAL_NAME("printer.logicalName", "POSPrinter"),
    PRINTER_PRE_CUT_FEED("printer.preCutFeed", "0"),
    PRINTER_POST_CUT_FEED("printer.postCutFeed", "0"),
    PRINTER_CUT_DISTANCE("printer.cutDistance", "95"),
    PRINTER_BARCODE_HEIGHT("printer.barcodeHeight", "100"),
    PRINTER_BARCODE_WIDTH("printer.barcodeWidth", "42"),
    PRINTER_BARCODE_TYPE("printer.barcodeType", "INTERLEAVED_2_5"),
    PRINTER_WIDTH_BUDGET("printer.widthBudget", "42"),
    PRINTER_CLAIM_TIMEOUT("printer.claimTimeout", "0"),
    PRINTER_BITMAP_SLEEP_MILLIS("printer.bitmapSleepMillis", "0");

    private final String propertyName;
    private final String defaultValue;

    Config(String propertyName, String defaultValue) {
      this.propertyName = propertyName;
      this.defaultValue = defaultValue;
    }

    @Override
    public String read() {
      // The environment variable wins, then the system property, then the default. E.g.
      // PRINTER_WIDTH_BUDGET, then printer.widthBudget, then "42". The property is still evaluated
      // when the variable is set.
      return envSupplier.get().getOrDefault(name(), System.getProperty(propertyName, defaultValue));
    }
  }
}
