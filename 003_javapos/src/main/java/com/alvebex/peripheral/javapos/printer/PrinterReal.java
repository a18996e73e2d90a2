/*
 * Adapts a JavaPOS POSPrinterControl114 to JposPrinter by passing each printer call and its
 * arguments to the wrapped control. The same control is given to AbstractJposPeripheral, so open
 * and close, which only log here before calling the superclass, act on the device that prints. The
 * public constructor creates a jpos.POSPrinter; the package-private one accepts any control. A
 * JposException thrown by the control reaches the caller unchanged.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.jpos.AbstractJposPeripheral;
import com.alvebex.peripheral.javapos.jpos.JposPrinter;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterControl114;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaPOS printer.
 */
public class PrinterReal extends AbstractJposPeripheral implements JposPrinter {

  private final Logger log = LoggerFactory.getLogger(PrinterReal.class);
  /**
   * Same object as the one handed to the superclass, kept with its printer-specific type for the
   * calls below.
   */
  private final POSPrinterControl114 printer;

  public PrinterReal() {
    // A new jpos.POSPrinter has no device service until open is called with a logical name, so the
    // printer calls need open first.
    this(new POSPrinter());
  }

  /**
   * Create the printer.
   * @param printer the printer
   */
  PrinterReal(POSPrinterControl114 printer) {
    // The superclass must be initialised first, so both references point to one control.
    super(printer);
    this.printer = printer;
  }

  /**
   * Opens this device.
   *
   * @param logicalDeviceName the logical device name
   */
  @Override
  public void open(String logicalDeviceName) throws JposException {
    log.debug("Open: {}", logicalDeviceName);
    // Logged before delegating, so a failed open still leaves a log entry with the requested name.
    super.open(logicalDeviceName);
  }

  /**
   * Closes this device.
   */
  @Override
  public void close() throws JposException {
    log.debug("Close");
    // Logged before delegating, so failures while closing still show the attempt.
    super.close();
  }

  /*--------------- Methods from Interface JposPrinter --------------- */

  @Override
  public void removeErrorListener(ErrorListener listener) throws JposException {
    // Listeners are registered on the control itself, so the JavaPOS service delivers error events
    // directly to them.
    printer.removeErrorListener(listener);
  }

  @Override
  public void addErrorListener(ErrorListener listener) throws JposException {
    printer.addErrorListener(listener);
  }

  @Override
  public void setAsyncMode(boolean asyncMode) throws JposException {
    // Whether later print calls return before output completes depends on the service behind the
    // control.
    printer.setAsyncMode(asyncMode);
  }

  @Override
  public void setCharacterSet(int charSet) throws JposException {
    printer.setCharacterSet(charSet);
  }

  @Override
  public void setRecLineChars(int widthBudget) throws JposException {
    // The width is passed through unchecked; the device service decides whether it is allowed.
    printer.setRecLineChars(widthBudget);
  }

  @Override
  public int getRecLineChars() throws JposException {
    return printer.getRecLineChars();
  }

  @Override
  public String getRecLineCharsList() throws JposException {
    return printer.getRecLineCharsList();
  }

  @Override
  public void clearOutput() throws JposException {
    printer.clearOutput();
  }

  @Override
  public void cutPaper(int cutDistance) throws JposException {
    // Cut distance goes to the service as given.
    printer.cutPaper(cutDistance);
  }

  @Override
  public void printNormal(int station, String data) throws JposException {
    // Station and data are forwarded unchanged; the service picks the station.
    printer.printNormal(station, data);
  }

  @Override
  public boolean getCapSlpPresent() throws JposException {
    return printer.getCapSlpPresent();
  }

  @Override
  public void changePrintSide(int side) throws JposException {
    printer.changePrintSide(side);
  }

  @Override
  public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment)
      throws JposException {
    // All five arguments reach the service, unlike the emulator, which passes only the number and
    // path.
    printer.setBitmap(bitmapNumber, station, fileName, width, alignment);
  }

  @Override
  public void printBarCode(int station, String data, int symbology, int height, int width,
                           int alignment, int textPosition) throws JposException {
    // Height comes before width here, in the same order as the JavaPOS signature.
    printer.printBarCode(station, data, symbology, height, width, alignment, textPosition);
  }

  @Override
  public String getCharacterSetList() throws JposException {
    return printer.getCharacterSetList();
  }

  @Override
  public int getCharacterSet() throws JposException {
    return printer.getCharacterSet();
  }

  @Override
  public void directIO(int command, int[] data, Object object) throws JposException {
    printer.directIO(command, data, object);
  }

  @Override
  public boolean getCoverOpen() throws JposException {
    return printer.getCoverOpen();
  }

  @Override
  public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment)
      throws JposException {
    // The raw bytes and image type go to the service without decoding.
    printer.printMemoryBitmap(station, data, type, width, alignment);
  }

  @Override
  public void printBitmap(int station, String fileName, int width, int alignment)
      throws JposException {
    // The service opens the file named here, not this class.
    printer.printBitmap(station, fileName, width, alignment);
  }

  /*--------------- Methods from Interface JposPeripheral --------------- */

  @Override
  public void addStatusUpdateListener(StatusUpdateListener listener) {
    // Status events come from the service through the control, not from this class.
    printer.addStatusUpdateListener(listener);
  }

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener listener) {
    printer.removeStatusUpdateListener(listener);
  }
}
