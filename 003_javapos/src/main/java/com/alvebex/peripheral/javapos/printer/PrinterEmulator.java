/*
 * Implements the JposPrinter operations on an Emulator.Printer, so printing can be driven without
 * hardware. Most operations first ask the emulated printer whether it is connected and throw
 * JposException if it is not. Printing and cutting also refuse while the emulated cover is open.
 * Text, barcodes, cuts and stored bitmaps go to the emulated printer, while bitmap printing reads
 * the bytes as UTF-8 text and prints them as a QR code. Line width starts from the loaded
 * PrinterConfig and can be changed later; many setters only log and check the connection.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.emulator.AbstractJposPeripheralEmulator;
import com.alvebex.peripheral.javapos.emulator.Emulator;
import com.alvebex.peripheral.javapos.jpos.JposPrinter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.ErrorListener;

/**
 * Printer emulator.
 */
public class PrinterEmulator extends AbstractJposPeripheralEmulator implements JposPrinter {

  /**
   * Receives print, cut and bitmap calls and reports the connection and cover state that the
   * checks below rely on.
   */
  private final Emulator.Printer printer;
  /**
   * Loaded once per instance; supplies the logical name, the initial and advertised line width,
   * and the bitmap barcode height.
   */
  private final PrinterConfig config;
  /**
   * Registering the same listener twice keeps one entry because of addIfAbsent; the copy-on-write
   * list lets registration run alongside iteration.
   */
  private final CopyOnWriteArrayList<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
  /**
   * Characters per line; starts at the configured width and is replaced by setRecLineChars.
   */
  private int widthBudget;

  public PrinterEmulator() {
    this(Emulator.printer());
  }

  /**
   * Create an emulator.
   * @param printer the printer
   */
  PrinterEmulator(Emulator.Printer printer) {
    this.config = PrinterConfig.load();
    this.printer = printer;
    this.widthBudget = config.widthBudget();
  }

  @Override
  protected void throwIfDisconnected() throws JposException {
    // Queried on every call, so a change in the emulator's connection state takes effect on the
    // next operation.
    if (!printer.isPrinterConnected()) {
      throw new JposException(-1, config.logicalName());
    }
  }

  private void throwIfCoverOpen() throws JposException {
    if (printer.isCoverOpen()) {
      throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN);
    }
  }

  @Override
  public void close() throws JposException {
    log.debug("close");
    // No connection check, so closing succeeds even when the emulated printer is disconnected.
    claimed = false;
    deviceEnabled = false;
  }

  @Override
  public String getCheckHealthText() throws JposException {
    log.debug("get health check");
    throwIfDisconnected();
    // The check above throws when disconnected, so any text that is returned reads connected=true.
    return "emulator[connected=" + printer.isPrinterConnected() + "]";
  }

  @Override
  public int getState() {
    log.debug("Get state");
    return 0;
  }

  @Override
  public String getPhysicalDeviceName() {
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
  public void setAsyncMode(boolean asyncMode) throws JposException {
    log.debug("Set async mode: {}", asyncMode);
    throwIfDisconnected();
  }

  @Override
  public void setCharacterSet(int charSet) throws JposException {
    log.debug("Set character set: {}", charSet);
    throwIfDisconnected();
  }

  @Override
  public void setRecLineChars(int widthBudget) throws JposException {
    log.debug("Set width budget: {}", widthBudget);
    throwIfDisconnected();
    // Stored without a range check, so zero or negative widths are accepted and returned by
    // getRecLineChars.
    this.widthBudget = widthBudget;
  }

  @Override
  public int getRecLineChars() throws JposException {
    log.debug("get width budget");
    throwIfDisconnected();
    return widthBudget;
  }

  @Override
  public String getRecLineCharsList() throws JposException {
    log.debug("Get supported width budgets");
    throwIfDisconnected();
    // Lists the configured width, not the current one: with a configured width of 42, after
    // setRecLineChars(56) this returns "42" while getRecLineChars returns 56.
    return String.valueOf(config.widthBudget());
  }

  @Override
  public void clearOutput() throws JposException {
    log.debug("Clear output");
    throwIfDisconnected();
  }

  @Override
  public void cutPaper(int cutDistance) throws JposException {
    throwIfDisconnected();
    // Connection is checked before the cover, so a disconnected printer with an open cover reports
    // the disconnected error.
    throwIfCoverOpen();
    printer.cutPaper(cutDistance);
  }

  @Override
  public void printNormal(int station, String data) throws JposException {
    log.debug("Print normal");
    throwIfDisconnected();
    throwIfCoverOpen();
    // The station argument is ignored; all text goes to the single emulated printer.
    printer.print(data);
  }

  @Override
  public boolean getCapSlpPresent() throws JposException {
    log.debug("Get capSlp present");
    throwIfDisconnected();
    return false;
  }

  @Override
  public void changePrintSide(int side) throws JposException {
    log.debug("Change print side: {}", side);
    throwIfDisconnected();
  }

  @Override
  public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment)
      throws JposException {
    log.info("Set bitmap {}", bitmapNumber);
    throwIfDisconnected();
    // Loading a bitmap does not check the cover; station, width and alignment are dropped and only
    // the number and path are passed.
    printer.setBitmap(bitmapNumber, Paths.get(fileName));
  }

  @Override
  public void printBarCode(int station, String data, int symbology, int height, int width,
                           int alignment, int textPosition) throws JposException {
    log.debug("Print barcode");
    throwIfDisconnected();
    throwIfCoverOpen();
    // The emulator takes width before height, the reverse of this method's parameters; alignment
    // and textPosition are dropped.
    printer.printBarcode(data, symbology, width, height);
  }

  @Override
  public String getCharacterSetList() {
    // Only Unicode is advertised, and setCharacterSet does not change what these getters return.
    return String.valueOf(POSPrinterConst.PTR_CS_UNICODE);
  }

  @Override
  public int getCharacterSet() {
    return POSPrinterConst.PTR_CS_UNICODE;
  }

  @Override
  public void directIO(int command, int[] data, Object object) throws JposException {
    log.debug("directIO command {}", command);
    throwIfDisconnected();
  }

  @Override
  public boolean getCoverOpen() throws JposException  {
    log.debug("Get cover open");
    throwIfDisconnected();
    return printer.isCoverOpen();
  }

  @Override
  public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment)
      throws JposException {
    log.debug("Print memory bitmap");
    throwIfDisconnected();
    throwIfCoverOpen();
    // The bytes are decoded as UTF-8 and printed as a QR code at the configured height; type and
    // alignment are ignored.
    printer.printBarcode(new String(data, StandardCharsets.UTF_8), POSPrinterConst.PTR_BCS_QRCODE,
        width, config.barcodeHeight());
  }

  @Override
  public void printBitmap(int station, String fileName, int width, int alignment)
      throws JposException {
    log.debug("Print bitmap from file {}", fileName);
    throwIfDisconnected();
    throwIfCoverOpen();
    try {
      // The whole file is read into memory before printing.
      byte[] data = Files.readAllBytes(Path.of(fileName));
      printer.printBarcode(new String(data, StandardCharsets.UTF_8), POSPrinterConst.PTR_BCS_QRCODE,
          width, config.barcodeHeight());
    } catch (IOException e) {
      // Read failures are wrapped as JPOSERR with the file name and the cause, so callers only
      // need to handle JposException.
      throw new JposException(JposConst.JPOSERR, "Failed to read bitmap file: " + fileName, e);
    }
  }
}
