/*
 * Emulates a JavaPOS printer by forwarding print, cut, barcode and bitmap calls to an
 * Emulator.Printer, while keeping claimed, enabled and line width as local fields. Nearly every
 * method first checks that the emulated printer is connected and throws JposException when it is
 * not. Output calls also check the cover, so disconnecting the emulator or opening its cover
 * drives the failure paths of DefaultPrinterService. Listeners are only collected, and the
 * starting width and the logical name come from PrinterConfig.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.emulator.Emulator;
import com.alvebex.peripheral.javapos.jpos.JposPrinter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Printer emulator based on Emulator.
 */
public class PrinterEmulator implements JposPrinter {

  private static final Logger LOG = LoggerFactory.getLogger(PrinterEmulator.class);
  private final Emulator.Printer printer;
  private final PrinterConfig config;
  /**
   * Copy-on-write lists with addIfAbsent keep each listener at most once, so adding the same
   * listener instance on every reopen does not pile up entries.
   */
  private final CopyOnWriteArrayList<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<StatusUpdateListener> statusUpdateListeners = new CopyOnWriteArrayList<>();
  /**
   * Starts at the configured width and changes only through setRecLineChars.
   */
  private int widthBudget;
  private boolean deviceEnabled;
  private boolean claimed;

  public PrinterEmulator() {
    // Uses the shared printer from Emulator.printer(); the package-private constructor lets a
    // different one be passed in.
    this(Emulator.printer());
  }

  PrinterEmulator(Emulator.Printer printer) {
    this.config = PrinterConfig.load();
    this.printer = printer;
    this.widthBudget = config.widthBudget();
  }

  private void throwIfDisconnected() throws JposException {
    if (!printer.isPrinterConnected()) {
      // Error code -1, with the logical name as the message, signals a disconnected device.
      throw new JposException(-1, config.logicalName());
    }
  }

  private void throwIfCoverOpen() throws JposException {
    if (printer.isCoverOpen()) {
      // Reported as an extended error whose extended code is the cover-open constant.
      throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN);
    }
  }

  @Override
  public void open(String logicalName) throws JposException {
    LOG.debug("open {}", logicalName);
    // Opening only checks the connection; no opened state is kept.
    throwIfDisconnected();
  }

  /**
   * close and release both reset claimed and enabled.
   */
  @Override
  public void close() throws JposException {
    // Close does not check the connection, so closing still succeeds after the emulated printer is
    // disconnected.
    LOG.debug("close");
    claimed = false;
    deviceEnabled = false;
  }

  @Override
  public void claim(int timeout) throws JposException {
    LOG.debug("claim {}", timeout);
    throwIfDisconnected();
    claimed = true;
  }

  @Override
  public void release() throws JposException {
    LOG.debug("release");
    claimed = false;
    deviceEnabled = false;
  }

  @Override
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    LOG.debug("set device enabled: {}", deviceEnabled);
    throwIfDisconnected();
    this.deviceEnabled = deviceEnabled;
  }

  @Override
  public boolean getDeviceEnabled() throws JposException {
    throwIfDisconnected();
    return deviceEnabled;
  }

  @Override
  public boolean getClaimed() throws JposException {
    throwIfDisconnected();
    return claimed;
  }

  @Override
  public void checkHealth(int level) throws JposException {
    LOG.debug("check health {}", level);
    throwIfDisconnected();
  }

  @Override
  public String getCheckHealthText() throws JposException {
    LOG.debug("get health check");
    throwIfDisconnected();
    return "emulator[connected=" + printer.isPrinterConnected() + "]";
  }

  @Override
  public int getState() {
    LOG.debug("Get state");
    // Always 0, whatever the claimed or enabled state.
    return 0;
  }

  @Override
  public String getPhysicalDeviceName() {
    // Returns the configured logical name, not the name passed to open.
    return config.logicalName();
  }

  @Override
  public void removeErrorListener(ErrorListener listener) {
    errorListeners.remove(listener);
  }

  @Override
  public void addErrorListener(ErrorListener listener) {
    errorListeners.addIfAbsent(listener);
  }

  @Override
  public void addStatusUpdateListener(StatusUpdateListener listener) {
    statusUpdateListeners.addIfAbsent(listener);
  }

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener listener) {
    statusUpdateListeners.remove(listener);
  }

  @Override
  public void setAsyncMode(boolean asyncMode) throws JposException {
    LOG.debug("Set async mode: {}", asyncMode);
    throwIfDisconnected();
  }

  @Override
  public void setCharacterSet(int charSet) throws JposException {
    LOG.debug("Set character set: {}", charSet);
    throwIfDisconnected();
  }

  @Override
  public void setRecLineChars(int charsPerLine) throws JposException {
    LOG.debug("Set width budget: {}", charsPerLine);
    throwIfDisconnected();
    // Any value is accepted, so initWidthBudget always reads back the width it asked for.
    this.widthBudget = charsPerLine;
  }

  @Override
  public int getRecLineChars() throws JposException {
    LOG.debug("get width budget");
    throwIfDisconnected();
    return widthBudget;
  }

  @Override
  public String getRecLineCharsList() throws JposException {
    LOG.debug("Get supported width budgets");
    throwIfDisconnected();
    // Lists only the configured width, even after another value was set.
    return String.valueOf(config.widthBudget());
  }

  @Override
  public void clearOutput() throws JposException {
    LOG.debug("Clear output");
    throwIfDisconnected();
  }

  @Override
  public void cutPaper(int percentage) throws JposException {
    // The connection is checked before the cover, so a disconnected printer with an open cover
    // reports the disconnect error.
    throwIfDisconnected();
    throwIfCoverOpen();
    printer.cutPaper(percentage);
  }

  @Override
  public void printNormal(int station, String data) throws JposException {
    LOG.debug("Print normal");
    throwIfDisconnected();
    throwIfCoverOpen();
    printer.print(data);
  }

  @Override
  public boolean getCapSlpPresent() throws JposException {
    LOG.debug("Get capSlp present");
    throwIfDisconnected();
    // There is no slip station, so printOnCheck against the emulator always ends in its "Not a
    // Check Printer" exception.
    return false;
  }

  @Override
  public void changePrintSide(int side) throws JposException {
    LOG.debug("Change print side: {}", side);
    throwIfDisconnected();
  }

  @Override
  public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment) throws JposException {
    LOG.info("Set bitmap {}", bitmapNumber);
    throwIfDisconnected();
    // Only the bitmap number and file path are forwarded; station, width and alignment are
    // ignored.
    printer.setBitmap(bitmapNumber, Paths.get(fileName));
  }

  @Override
  public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosn)
      throws JposException {
    LOG.debug("Print barcode");
    throwIfDisconnected();
    throwIfCoverOpen();
    // Station, alignment and text position are dropped, and width is passed before height.
    printer.printBarcode(data, symbology, width, height);
  }

  @Override
  public String getCharacterSetList() {
    return String.valueOf(POSPrinterConst.PTR_CS_UNICODE);
  }

  @Override
  public int getCharacterSet() {
    // Unicode is reported whatever setCharacterSet was given, because that method only checks the
    // connection.
    return POSPrinterConst.PTR_CS_UNICODE;
  }

  @Override
  public void directIO(int command, int[] data, Object object) throws JposException {
    LOG.debug("directIO command {}", command);
    throwIfDisconnected();
  }

  @Override
  public boolean getCoverOpen() throws JposException {
    LOG.debug("Get cover open");
    throwIfDisconnected();
    return printer.isCoverOpen();
  }

  @Override
  public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException {
    LOG.debug("Print memory bitmap");
    throwIfDisconnected();
    throwIfCoverOpen();
    // The bytes are decoded as UTF-8 text and rendered as a QR code with the configured barcode
    // height; the type and alignment arguments are not used.
    printer.printBarcode(new String(data, StandardCharsets.UTF_8), POSPrinterConst.PTR_BCS_QRCODE,
        width, config.barcodeHeight());
  }

}
