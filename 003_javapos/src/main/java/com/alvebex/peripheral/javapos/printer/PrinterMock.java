/*
 * Implements JposPrinter without any device or emulator. Only claim, enable and line-width state
 * are kept, in fields. No method throws, and none checks whether the device is open, claimed or
 * enabled. Text, barcode and cut requests are written to the SLF4J info log; other output calls
 * are dropped.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.jpos.JposPrinter;

import jpos.JposException;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock printer.
 *
 */
public class PrinterMock implements JposPrinter {

  private final Logger log = LoggerFactory.getLogger(PrinterMock.class);

  /**
   * Set by claim and release; claiming works without a prior open, and the timeout is ignored.
   */
  private boolean claimed;
  private boolean enabled;
  /**
   * Zero until setRecLineChars stores a value, which is not checked.
   */
  private int widthBudget;

  @Override
  public void open(String logicalDeviceName) throws JposException {
    // noop
  }

  @Override
  public void close() throws JposException {
    // noop
  }

  @Override
  public void claim(int timeout) throws JposException {
    claimed = true;
  }

  @Override
  public void release() throws JposException {
    claimed = false;
  }

  @Override
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    enabled = deviceEnabled;
  }

  @Override
  public boolean getDeviceEnabled() throws JposException {
    return enabled;
  }

  @Override
  public boolean getClaimed() throws JposException {
    return claimed;
  }

  @Override
  public void checkHealth(int level) throws JposException {
    // noop
  }

  @Override
  public String getCheckHealthText() throws JposException {
    // Fixed text, whatever checkHealth was asked to do.
    return "I'm a healthy mock";
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public void removeErrorListener(ErrorListener listener) throws JposException {
    // noop
  }

  @Override
  public void addErrorListener(ErrorListener listener) throws JposException {
    // noop
  }

  @Override
  public void setAsyncMode(boolean asyncMode) throws JposException {
    // noop
  }

  @Override
  public void setCharacterSet(int charSet) throws JposException {
    // noop
  }

  @Override
  public void setRecLineChars(int widthBudget) throws JposException {
    this.widthBudget = widthBudget;
  }

  @Override
  public int getRecLineChars() throws JposException {
    return widthBudget;
  }

  @Override
  public String getRecLineCharsList() throws JposException {
    // Returns null rather than a list, so callers parsing it must handle null.
    return null;
  }

  @Override
  public void clearOutput() throws JposException {
    // noop
  }

  @Override
  public void cutPaper(int cutDistance) throws JposException {
    // The cut shows up as a separator line in the log; the distance is ignored.
    log.info(" ------------ Cut Paper ------------ ");
  }

  @Override
  public void printNormal(int station, String data) throws JposException {
    // Printed receipt text goes to the info log together with the station number.
    log.info("station: {}, data: {}", station, data);
  }

  @Override
  public boolean getCapSlpPresent() throws JposException {
    return false;
  }

  @Override
  public void changePrintSide(int side) throws JposException {
    // noop
  }

  @Override
  public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment)
      throws JposException {
    // noop
  }

  @Override
  public void printBarCode(int station, String data, int symbology, int height, int width,
                           int alignment, int textPosition) throws JposException {
    // Only the barcode data is logged; symbology, size, alignment and text position are ignored.
    log.info("BARCODE: " + data);
  }

  @Override
  public String getCharacterSetList() throws JposException {
    return null;
  }

  @Override
  public int getCharacterSet() throws JposException {
    // Reports 0 regardless of any earlier setCharacterSet call.
    return 0;
  }

  @Override
  public void directIO(int command, int[] data, Object object) throws JposException {
    // noop
  }

  @Override
  public boolean getCoverOpen() throws JposException {
    // Always reports a closed cover, so callers never see the cover-open case from this mock.
    return false;
  }

  @Override
  public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment)
      throws JposException {
    // noop
  }

  /**
   * The bitmap file is not read, so a missing file goes unnoticed.
   */
  @Override
  public void printBitmap(int station, String fileName, int width, int alignment)
      throws JposException {
    // noop
  }

  @Override
  public void addStatusUpdateListener(StatusUpdateListener listener) {
    // noop
  }

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener listener) {
    // noop
  }
}
