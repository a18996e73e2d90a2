/*
 * Drives a receipt or slip printer through a JposPrinter, turning service calls such as print,
 * cut, barcode, image and check printing into JavaPOS calls. Each operation first calls
 * openControl, which opens, claims and enables the device once and records that in isOpen. On a
 * JposException the operation calls closeControl, which resets isOpen and closes the device, then
 * rethrows the error as PeripheralException, so the next call reopens from scratch. Settings come
 * from the PrinterConfig loaded at construction. widthBudget starts at the configured value and is
 * replaced by the line width the printer actually accepts when it is opened.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.PeripheralException;
import com.alvebex.peripheral.javapos.PeripheralInfo;
import com.alvebex.peripheral.javapos.jpos.JposPrinter;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the printer service. The extension point is to pass a JposPrinter instance.
 */
public class DefaultPrinterService implements PrinterService {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultPrinterService.class);
  private final JposPrinter printer;
  private final PrinterConfig config;
  /**
   * Characters per receipt line, taken from config at first and overwritten by initWidthBudget
   * with whatever width the printer reports after the set attempt.
   */
  private int widthBudget;
  /**
   * True only after every open step has succeeded. closeControl sets it back to false, and
   * openControl does nothing while it is true.
   */
  private boolean isOpen;
  // Kept as fields so the same listener instances can be removed again
  private final ErrorListener errorListener = this::errorOccurred;
  private final StatusUpdateListener statusUpdateListener = this::statusUpdateOccurred;

  public DefaultPrinterService() {
    // A null printer makes the other constructor build one from the configured logical name.
    this(null);
  }

  /**
   * Constructor. You can use this printer instead of the default one.
   *
   * @param printer the printer to use, or null
   */
  public DefaultPrinterService(JposPrinter printer) {
    // Construction fails with IllegalStateException unless the JVM default charset is UTF-8,
    // before any config is loaded or the printer is touched.
    if (!Charset.defaultCharset().equals(StandardCharsets.UTF_8)) {
      throw new IllegalStateException("Printer must run with UTF-8 charset. Current charset: "
          + Charset.defaultCharset() + ". Use -Dfile.encoding=utf8");
    }
    config = PrinterConfig.load();
    widthBudget = config.widthBudget();

    // The given printer is used as is; only when it is null is one created through
    // JPosPrinterFactory.
    this.printer = Objects.requireNonNullElseGet(printer,
        () -> JPosPrinterFactory.createPrinter(config.logicalName()));
    LOG.info("Use printer class: {}", this.printer.getClass().getName());

    try {
      // An unavailable printer does not fail construction: the error is logged, isOpen stays
      // false, and the next operation retries openControl.
      openControl();
    } catch (PeripheralException e) {
      LOG.error("Printer is not available.", e);
    }
  }

  /**
   * Asks the device to use widthBudget and reads the value back, because a device may keep a
   * different width. Example: config 42 on a device that only allows 48 reads back 48, so
   * widthBudget becomes 48 and the warning lists the supported values. If the get or set calls
   * throw, the configured value is kept.
   */
  private void initWidthBudget() {
    try {
      int originalLineLength = printer.getRecLineChars();
      printer.setRecLineChars(widthBudget);
      int actualWidthBudget = printer.getRecLineChars();
      if (widthBudget != actualWidthBudget) {
        LOG.warn("widthBudget '{}' not supported, using '{}' instead (one of [{}])",
            widthBudget, actualWidthBudget, printer.getRecLineCharsList());
        widthBudget = actualWidthBudget;
      } else {
        LOG.info("Changing printer line length from {} to {}", originalLineLength, this.widthBudget);
      }
    } catch (JposException e) {
      LOG.warn("set/getRecLineChars not supported by printer, using widthBudget config point", e);
    }
  }

  void errorOccurred(ErrorEvent errorEvent) {
    if (errorEvent != null) {
      LOG.error("Error occurred. errorCode={}", errorEvent.getErrorCode());
    }
  }

  @Override
  public void print(String data) {
    openControl();
    try {
      // Sends the text unchanged to the receipt station; feed and printCachedBitmap both go
      // through this method.
      printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, data);
    } catch (JposException e) {
      // Leave the printer in known state
      closeControl();
      throw new PeripheralException("Could not print data", e);
    }
  }

  @Override
  public void cutPaper() {
    LOG.debug("Cut paper");
    openControl();
    try {
      // The feeds go through print, whose failures arrive already wrapped as PeripheralException
      // with the control closed, so this catch only handles cutPaper itself. With the default of 0
      // feed lines, each feed prints an empty string.
      feed(config.preCutFeed());
      printer.cutPaper(config.cutDistance());
      feed(config.postCutFeed());
    } catch (JposException e) {
      // Leave the printer in known state
      closeControl();
      throw new PeripheralException(e);
    }
  }

  /**
   * Feed paper without cutting.
   *
   * @param numberOfLines number of empty lines
   */
  protected void feed(int numberOfLines) {
    // One newline per line, so 3 gives three newlines and 0 gives an empty string; a negative
    // count throws NegativeArraySizeException.
    var feeds = new char[numberOfLines];
    Arrays.fill(feeds, '\n');
    print(new String(feeds));
  }

  @Override
  public void printBarcode(Barcode barcode) {
    LOG.debug("Print barcode");
    openControl();
    // A barcode without its own type falls back to the configured barcodeType. The symbol is
    // always centered on the receipt station.
    Barcode.BarcodeType barcodeType = Optional.ofNullable(barcode.type()).orElse(config.barcodeType());
    try {
      printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, barcode.data(),
          barcodeType.getSymbology(), config.barcodeHeight(), config.barcodeWidth(),
          POSPrinterConst.PTR_BC_CENTER, barcode.textOption().jposConstant());
    } catch (JposException e) {
      // Leave the printer in known state
      closeControl();
      throw new PeripheralException("Could not print barcode.", e);
    }
  }

  @Override
  public int getWidthBudget() {
    return widthBudget;
  }

  @Override
  public boolean getCoverOpen() {
    openControl();
    try {
      return printer.getCoverOpen();
    } catch (JposException e) {
      // Leave the printer in known state
      closeControl();
      throw new PeripheralException(e);
    }
  }

  @Override
  public void printImage(byte[] data) {
    openControl();
    try {
      // PTR_BM_ASIS prints the image at its own width; widthBudget counts characters, not dots.
      printer.printMemoryBitmap(POSPrinterConst.PTR_S_RECEIPT, data,
          POSPrinterConst.PTR_BMT_BMP, POSPrinterConst.PTR_BM_ASIS,
          POSPrinterConst.PTR_BM_CENTER);
    } catch (JposException e) {
      // Leave the printer in known state
      closeControl();
      throw new PeripheralException("Could not print image.", e);
    }
  }

  @Override
  public void setBitmap(int bitmapIndex, URL imageUrl) {
    openControl();
    try {
      // Only the path part of the URL is handed to the device as the file name, with the station
      // fixed to receipt.
      printer.setBitmap(bitmapIndex, POSPrinterConst.PTR_S_RECEIPT, imageUrl.getFile(),
          POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);

      // A positive bitmapSleepMillis pauses after the bitmap is stored; zero or a negative value
      // skips the pause.
      if (config.bitmapSleepMillis() > 0) {
        Thread.sleep(config.bitmapSleepMillis());
      }

    } catch (JposException e) {
      // Leave the printer in known state
      closeControl();
      throw new PeripheralException("Could not set bitmap.", e);
    } catch (InterruptedException e) {
      LOG.debug("Interrupted while waiting to store bitmap", e);
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public PeripheralInfo getPeripheralInfo() {
    // These queries, and getHealthText, run on the device as it is, without openControl, and a
    // JposException here does not close the control.
    try {
      var deviceControlDescription = printer.getDeviceControlDescription();
      var deviceControlVersion = printer.getDeviceControlVersion();

      var deviceServiceDescription = printer.getDeviceServiceDescription();
      var deviceServiceVersion = printer.getDeviceServiceVersion();

      var physicalDeviceName = printer.getPhysicalDeviceName();
      var physDeviceDescription = printer.getPhysicalDeviceDescription();

      PeripheralInfo info =
          new PeripheralInfo(deviceControlDescription, deviceControlVersion, deviceServiceDescription,
              deviceServiceVersion, physicalDeviceName, physDeviceDescription);
      LOG.info("Peripheral info: {}", info);
      return info;
    } catch (JposException e) {
      throw new PeripheralException(e);
    }
  }

  @Override
  public String getHealthText() {
    try {
      return printer.getCheckHealthText();
    } catch (JposException e) {
      throw new PeripheralException(e);
    }
  }

  @Override
  public void printCachedBitmap(int imageIndex) {
    // Prints a stored bitmap by placing its index between the head and tail control sequences in
    // normal text; for example, index 2 sends head, then "2", then tail.
    print(JposPrinterConstants.BITMAP_HEAD.getControlCharacters() + imageIndex
        + JposPrinterConstants.BITMAP_TAIL.getControlCharacters());
  }

  @Override
  public void printOnCheck(String data, boolean front) {
    // Empty text returns without opening the device; null data throws NullPointerException here.
    if (data.length() == 0) {
      return;
    }
    openControl();
    try {
      // Only a device that reports a slip station is used, and the side is set before printing
      // (front is side 1, back is side 2). The "Not a Check Printer" exception is not a
      // JposException, so it passes this catch and leaves the control open.
      if (printer.getCapSlpPresent()) {
        printer.changePrintSide(front ? POSPrinterConst.PTR_PS_SIDE1 : POSPrinterConst.PTR_PS_SIDE2);
        printer.printNormal(POSPrinterConst.PTR_S_SLIP, data);
      } else {
        throw new PeripheralException("Not a Check Printer");
      }
    } catch (JposException e) {
      // Leave the printer in known state
      closeControl();
      throw new PeripheralException(e);
    }
  }

  protected void openControl() {
    LOG.debug("isOpen = {}", isOpen);
    if (!isOpen) {
      String logicalName = config.logicalName();
      try {
        LOG.debug("Open printer with logical name [{}]", logicalName);
        // The error listener is added before open so that errors raised while opening reach it.
        // isOpen is set last, so a failure at any step leaves it false and closeControl undoes the
        // partial setup.
        printer.addErrorListener(errorListener);
        printer.open(logicalName);
        printer.claim(config.claimTimeout());
        printer.setDeviceEnabled(true);
        printer.setAsyncMode(false);
        printer.addStatusUpdateListener(statusUpdateListener);
        // RecLineChars is set on the enabled device. Its failures are logged inside
        // initWidthBudget and never stop the open.
        initWidthBudget();
        isOpen = true;
      } catch (JposException e) {
        // Leave the printer in known state
        closeControl();
        throw new PeripheralException("Failed to open printer with logical name [" + logicalName + "].", e);
      }
    }
  }

  private void closeControl() {
    LOG.debug("Close printer");
    // isOpen is cleared first so the next operation reopens even if clearing or closing fails.
    // Failures here are logged, never thrown.
    isOpen = false;
    try {
      // clearOutput catches its own error, so the listeners are still removed and close still
      // runs.
      clearOutput();
      printer.removeErrorListener(errorListener);
      printer.removeStatusUpdateListener(statusUpdateListener);
      printer.close();
    } catch (JposException e) {
      LOG.error("Failed to close printer", e);
    }
  }

  private void clearOutput() {
    LOG.debug("Clear output on printer");
    try {
      printer.clearOutput();
    } catch (JposException e) {
      LOG.error("Failed to clear output", e);
    }
  }

  void statusUpdateOccurred(StatusUpdateEvent event) {
    if (event != null) {
      LOG.info("Printer status update [status={}]", event.getStatus());
    }
  }

  @Override
  public void releaseDevice() {
    // Releasing only closes the control; a later operation reopens it through openControl.
    closeControl();
  }
}
