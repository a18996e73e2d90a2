/*
 * Drives a JavaPOS printer for receipts, and for checks through its slip station, behind
 * PrinterService. Each print, cut, barcode, image, bitmap, cover and check call first calls
 * openControl. openControl opens, claims and enables the device once and then sets isOpen. After
 * that, any JposException makes closeControl release the device and is rethrown as
 * PeripheralException, so the next call reopens from scratch. The width budget starts from config
 * and is replaced by what the device reports after each open.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.PeripheralException;
import com.alvebex.peripheral.javapos.PeripheralInfo;
import com.alvebex.peripheral.javapos.jpos.JposPrinter;

import java.io.IOException;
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

public class DefaultPrinterService implements PrinterService {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultPrinterService.class);

  private final JposPrinter printer;
  private final PrinterConfig config;
  /**
   * The listeners are kept in fields so that closeControl can remove the same instances it added.
   * A fresh method reference is not guaranteed to be equal to the first one.
   */
  private final ErrorListener errorListener = this::errorOccurred;
  private final StatusUpdateListener statusUpdateListener = this::statusUpdateOccurred;
  /**
   * Starts as the configured value and is overwritten by initWidthBudget when the device reports
   * another line length.
   */
  private int widthBudget;
  /**
   * Becomes true only after every opening step has succeeded. closeControl clears it first, so
   * even a failed close forces a reopen.
   */
  private boolean isOpen;

  /**
   * Create the printer.
   *
   * <p>This constructor opens the printer connection towards jpos. Must be closed!
   */
  public DefaultPrinterService() {
    this(null);
  }

  public DefaultPrinterService(JposPrinter printer) {
    this(printer, PrinterConfig.load());
  }

  DefaultPrinterService(JposPrinter printer, PrinterConfig config) {
    // Fails fast unless the JVM default charset is UTF-8. The check runs before any device is
    // created.
    if (!Charset.defaultCharset().equals(StandardCharsets.UTF_8)) {
      throw new IllegalStateException(
          "Printer must run with UTF-8 charset. Current charset: "
              + Charset.defaultCharset()
              + ". Use -Dfile.encoding=utf8");
    }
    this.config = config;
    this.widthBudget = config.widthBudget();
    this.printer =
        Objects.requireNonNullElseGet(
            printer, () -> JPosPrinterFactory.createPrinter(config.logicalName()));
    LOG.info("Use printer class: {}", this.printer.getClass().getName());
    try {
      // Opening here is best effort: an unavailable printer is only logged, and the next operation
      // retries openControl.
      openControl();
    } catch (PeripheralException e) {
      LOG.error("Printer is not available.", e);
    }
  }

  /**
   * Asks the device to use widthBudget characters per line and keeps whatever it reports back.
   * Example: config 42, device reports 48 after the set, so widthBudget becomes 48 and later
   * reopens request 48. A device without support keeps the current value.
   */
  private void initWidthBudget() {
    try {
      int originalLineLength = printer.getRecLineChars();
      printer.setRecLineChars(widthBudget);
      int actualWidthBudget = printer.getRecLineChars();
      if (widthBudget != actualWidthBudget) {
        LOG.warn(
            "widthBudget '{}' not supported, using '{}' instead (one of [{}])",
            widthBudget,
            actualWidthBudget,
            printer.getRecLineCharsList());
        widthBudget = actualWidthBudget;
      } else {
        LOG.info("Changing printer line length from {} to {}", originalLineLength, widthBudget);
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
    // The device is opened lazily. If printing fails, the control is closed so the next print
    // reopens the device.
    openControl();
    try {
      printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, data);
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException("Could not print data", e);
    }
  }

  @Override
  public void cutPaper() {
    LOG.debug("Cut paper");
    openControl();
    try {
      // Feeds before the cut and again after it. Each feed goes through print, so a feed failure
      // has already closed the control and throws PeripheralException past this catch.
      feed(config.preCutFeed());
      printer.cutPaper(config.cutDistance());
      feed(config.postCutFeed());
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException(e);
    }
  }

  /**
   * Prints numberOfLines newline characters. Zero prints an empty string, and a negative count
   * throws NegativeArraySizeException before anything is printed.
   */
  protected void feed(int numberOfLines) {
    char[] feeds = new char[numberOfLines];
    Arrays.fill(feeds, '\n');
    print(new String(feeds));
  }

  @Override
  public void printBarcode(Barcode barcode) {
    LOG.debug("Print barcode");
    openControl();
    // A barcode without a type uses the configured barcodeType. Height and width always come from
    // config, and centring is fixed.
    var barcodeType = Optional.ofNullable(barcode.type()).orElse(config.barcodeType());
    try {
      printer.printBarCode(
          POSPrinterConst.PTR_S_RECEIPT,
          barcode.data(),
          barcodeType.getSymbology(),
          config.barcodeHeight(),
          config.barcodeWidth(),
          POSPrinterConst.PTR_BC_CENTER,
          barcode.textOption().jposConstant());
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException("Could not print barcode.", e);
    }
  }

  @Override
  public int getWidthBudget() {
    return this.widthBudget;
  }

  @Override
  public boolean getCoverOpen() {
    openControl();
    try {
      return printer.getCoverOpen();
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException(e);
    }
  }

  @Override
  public void printImage(byte[] data) {
    openControl();

    try {
      // The config flag selects the path: write the bytes to a temporary bmp file and print from
      // its path, or hand the bytes straight to printMemoryBitmap.
      if (config.bitmapPrintImageUsesTmpFile()) {
        printFromTemporaryFile(data);
      } else {
        printFromMemory(data);
      }
    } catch (JposException | IOException e) {
      closeControl();
      throw new PeripheralException("Could not print image.", e);
    }
  }

  private void printFromTemporaryFile(byte[] data) throws IOException, JposException {
    var bmpFile = new TemporaryFile(data, "bmp");
    try {
      printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bmpFile.getUri().getPath(),
          POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
    } finally {
      // Deletes the temporary file whether or not printing succeeded.
      bmpFile.deleteNow();
    }
  }

  private void printFromMemory(byte[] data) throws JposException {
    printer.printMemoryBitmap(POSPrinterConst.PTR_S_RECEIPT, data, POSPrinterConst.PTR_BMT_BMP,
        POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
  }

  @Override
  public void setBitmap(int bitmapIndex, URL imageUrl) {
    openControl();
    try {
      printer.setBitmap(bitmapIndex, POSPrinterConst.PTR_S_RECEIPT, imageUrl.getFile(),
          POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
      // Pauses after the upload for bitmapSleepMillis. A value of zero or less skips the pause.
      if (config.bitmapSleepMillis() > 0) {
        Thread.sleep(config.bitmapSleepMillis());
      }
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException("Could not set bitmap.", e);
    } catch (InterruptedException e) {
      LOG.debug("Interrupted while waiting to store bitmap", e);
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public PeripheralInfo getPeripheralInfo() {
    // Neither this method nor getHealthText calls openControl or closeControl. A JposException is
    // only wrapped.
    try {
      var info = printer.getPeripheralInfo();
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
    // Builds the inline escape sequence for a stored bitmap; for example, index 3 gives ESC|3B.
    // print then sends it as normal receipt data.
    var printBitmap =
        JposPrinterConstants.BITMAP_HEAD.getControlCharacters()
            + imageIndex
            + JposPrinterConstants.BITMAP_TAIL.getControlCharacters();
    print(printBitmap);
  }

  @Override
  public void printOnCheck(String data, boolean front) {
    // Empty text returns before the device is opened or its slip capability is checked.
    if (data.isEmpty()) {
      return;
    }
    openControl();
    try {
      // This PeripheralException is not a JposException, so it bypasses the catch and the control
      // stays open.
      if (!printer.getCapSlpPresent()) {
        throw new PeripheralException("Not a Check Printer");
      }

      printer.changePrintSide(front ? POSPrinterConst.PTR_PS_SIDE1 : POSPrinterConst.PTR_PS_SIDE2);
      printer.printNormal(POSPrinterConst.PTR_S_SLIP, data);
    } catch (JposException e) {
      closeControl();
      throw new PeripheralException(e);
    }
  }

  /**
   * The opening steps run only when isOpen is false. The error listener is added before open so
   * that open and claim errors are reported. The device is then claimed with the configured
   * timeout, enabled and set to synchronous mode. The status listener and the width setup come
   * last.
   */
  protected void openControl() {
    LOG.debug("isOpen = {}", isOpen);
    if (!isOpen) {
      String logicalName = config.logicalName();
      try {
        LOG.debug("Open printer with logical name [{}]", logicalName);
        printer.addErrorListener(errorListener);

        printer.open(logicalName);
        printer.claim(config.claimTimeout());
        printer.setDeviceEnabled(true);
        printer.setAsyncMode(false);

        printer.addStatusUpdateListener(statusUpdateListener);

        initWidthBudget();
        isOpen = true;
      } catch (JposException e) {
        // Undoes the steps that completed, so a later call starts from a closed device.
        closeControl();
        throw new PeripheralException("Failed to open printer with logical name [" + logicalName + "].", e);
      }
    }
  }

  /**
   * clearOutput logs its own failures, so the close still goes ahead after them. A JposException
   * from a later step skips the remaining steps and is only logged.
   */
  private void closeControl() {
    LOG.debug("Close printer");
    isOpen = false;
    try {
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
    closeControl();
  }
}
