/*
 * Adapts a JavaPOS POSPrinterControl114 to the program's JposPrinter interface by forwarding each
 * call to the wrapped control with the same arguments and returning its result unchanged. Any
 * JposException raised by the control passes straight through to the caller. Only open and close
 * add debug logging. The wrapped control holds all device state, so the usual JavaPOS order
 * applies: open, claim, setDeviceEnabled(true), then output or queries, and release before close.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.jpos.JposPrinter;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterControl114;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holds a JPOS printer instance and refers all execution to it. */
public class PrinterReal implements JposPrinter {

  /**
   * The logger belongs to each instance rather than the class, and it records only the open and
   * close calls.
   */
  private final Logger log = LoggerFactory.getLogger(PrinterReal.class);
  /**
   * The single wrapped control is fixed at construction; every method below reads it and none
   * replaces it.
   */
  private final POSPrinterControl114 printer;

  /** Constructor. Instantiate the wrapped {@link POSPrinter}. */
  public PrinterReal() {
    // The new POSPrinter is not yet bound to any device, so open must succeed before the other
    // calls can work.
    this(new POSPrinter());
  }

  /**
   * Package-private so that code in the same package can supply its own control; the argument is
   * not checked, so a null fails only at the first delegated call.
   */
  PrinterReal(POSPrinterControl114 printer) {
    this.printer = printer;
  }

  @Override
  public void open(String name) throws JposException {
    log.debug("Open: {}", name);
    // The name is the JavaPOS logical device name; logging it first leaves a trace even when open
    // throws.
    printer.open(name);
  }

  @Override
  public void close() throws JposException {
    log.debug("Close");
    printer.close();
  }

  @Override
  public void claim(int timeout) throws JposException {
    // The timeout is in milliseconds as JavaPOS defines it, and JPOS_FOREVER (-1) waits without
    // limit.
    printer.claim(timeout);
  }

  @Override
  public void release() throws JposException {
    printer.release();
  }

  @Override
  public void setDeviceEnabled(boolean enable) throws JposException {
    // For an exclusive-use device such as a POS printer, JavaPOS requires a successful claim
    // before the device can be enabled.
    printer.setDeviceEnabled(enable);
  }

  @Override
  public boolean getDeviceEnabled() throws JposException {
    return printer.getDeviceEnabled();
  }

  @Override
  public boolean getClaimed() throws JposException {
    return printer.getClaimed();
  }

  @Override
  public void checkHealth(int level) throws JposException {
    printer.checkHealth(level);
  }

  @Override
  public String getCheckHealthText() throws JposException {
    return printer.getCheckHealthText();
  }

  @Override
  public int getState() {
    // There is no throws clause here, matching the JavaPOS getState, which reports the control
    // state even while the device is closed.
    return printer.getState();
  }

  @Override
  public String getDeviceControlDescription() throws JposException {
    return printer.getDeviceControlDescription();
  }

  @Override
  public int getDeviceControlVersion() throws JposException {
    return printer.getDeviceControlVersion();
  }

  @Override
  public String getDeviceServiceDescription() throws JposException {
    return printer.getDeviceServiceDescription();
  }

  @Override
  public int getDeviceServiceVersion() throws JposException {
    return printer.getDeviceServiceVersion();
  }

  @Override
  public String getPhysicalDeviceName() throws JposException {
    return printer.getPhysicalDeviceName();
  }

  @Override
  public String getPhysicalDeviceDescription() throws JposException {
    return printer.getPhysicalDeviceDescription();
  }

  @Override
  public void removeErrorListener(ErrorListener listener) throws JposException {
    printer.removeErrorListener(listener);
  }

  @Override
  public void addErrorListener(ErrorListener listener) throws JposException {
    printer.addErrorListener(listener);
  }

  @Override
  public void setAsyncMode(boolean asyncMode) throws JposException {
    printer.setAsyncMode(asyncMode);
  }

  @Override
  public void setCharacterSet(int charSet) throws JposException {
    printer.setCharacterSet(charSet);
  }

  @Override
  public void setRecLineChars(int widthBudget) throws JposException {
    // The width budget is the receipt station's characters per line, and JavaPOS accepts only
    // values listed by getRecLineCharsList.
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
    printer.cutPaper(cutDistance);
  }

  @Override
  public void printNormal(int station, String data) throws JposException {
    // The station argument selects receipt, journal or slip using the POSPrinterConst station
    // codes.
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
    printer.setBitmap(bitmapNumber, station, fileName, width, alignment);
  }

  @Override
  public void printBarCode(
      int station, String data, int symbology, int height, int width, int alignment, int textPosition)
      throws JposException {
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
    // The device service defines what the command and payload mean, and it may write results back
    // into the data array.
    printer.directIO(command, data, object);
  }

  @Override
  public boolean getCoverOpen() throws JposException {
    return printer.getCoverOpen();
  }

  @Override
  public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment)
      throws JposException {
    printer.printMemoryBitmap(station, data, type, width, alignment);
  }

  @Override
  public void addStatusUpdateListener(StatusUpdateListener listener) {
    // The status listener calls declare no JposException, unlike the error listener methods above.
    printer.addStatusUpdateListener(listener);
  }

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener listener) {
    printer.removeStatusUpdateListener(listener);
  }
}
