/*
 * Stands in for a JavaPOS printer with no hardware. No method checks a connection or throws;
 * output calls only log what would be printed, and the rest do nothing or return fixed values.
 * Claimed, enabled and line width are stored in fields, so their getters return what was last set.
 * This lets DefaultPrinterService's open sequence and width check run against the mock.
 */
package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.jpos.JposPrinter;

import jpos.JposException;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterMock implements JposPrinter {

  private final Logger log = LoggerFactory.getLogger(PrinterMock.class);

  /**
   * All three start as false or 0 until claim or the matching setter is called.
   */
  private boolean claimed;
  private boolean enabled;
  private int widthBudget;

  @Override
  public void open(String logicalDeviceName) throws JposException {}

  @Override
  public void close() throws JposException {}

  @Override
  public void claim(int timeout) throws JposException {
    this.claimed = true;
  }

  @Override
  public void release() throws JposException {
    // Release clears only claimed; enabled keeps its value.
    this.claimed = false;
  }

  @Override
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    this.enabled = deviceEnabled;
  }

  @Override
  public boolean getDeviceEnabled() throws JposException {
    return this.enabled;
  }

  @Override
  public boolean getClaimed() throws JposException {
    return this.claimed;
  }

  @Override
  public void checkHealth(int level) throws JposException {}

  @Override
  public String getCheckHealthText() throws JposException {
    // A fixed text, independent of any state.
    return "I'm a healthy mock";
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public void removeErrorListener(ErrorListener listener) throws JposException {}

  @Override
  public void addErrorListener(ErrorListener listener) throws JposException {}

  @Override
  public void setAsyncMode(boolean asyncMode) throws JposException {}

  @Override
  public void setCharacterSet(int charSet) throws JposException {}

  @Override
  public void setRecLineChars(int charsPerLine) throws JposException {
    // Any width is stored, so getRecLineChars returns it and DefaultPrinterService sees no
    // mismatch.
    this.widthBudget = charsPerLine;
  }

  @Override
  public int getRecLineChars() throws JposException {
    return this.widthBudget;
  }

  @Override
  public String getRecLineCharsList() throws JposException {
    // Returns null. In DefaultPrinterService this list is only used in the width-mismatch warning,
    // which does not arise here because the width read back equals the one set.
    return null;
  }

  @Override
  public void clearOutput() throws JposException {}

  @Override
  public void cutPaper(int percentage) throws JposException {
    log.info(" ------------ Cut Paper ------------ ");
  }

  @Override
  public void printNormal(int station, String data) throws JposException {
    // Logs the station and the text; cut and barcode calls also only log.
    log.info("station: {}, data: {}", station, data);
  }

  @Override
  public boolean getCapSlpPresent() throws JposException {
    // There is no slip station, so printOnCheck fails with "Not a Check Printer".
    return false;
  }

  @Override
  public void changePrintSide(int side) throws JposException {}

  @Override
  public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment) throws JposException {}

  @Override
  public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosn)
      throws JposException {
    log.info("BARCODE: " + data);
  }

  @Override
  public String getCharacterSetList() throws JposException {
    return null;
  }

  @Override
  public int getCharacterSet() throws JposException {
    return 0;
  }

  @Override
  public void directIO(int command, int[] data, Object object) throws JposException {}

  @Override
  public boolean getCoverOpen() throws JposException {
    // The cover is always reported closed, so getCoverOpen never shows an open cover.
    return false;
  }

  /**
   * Images, stored bitmaps and listeners are all silently ignored.
   */
  @Override
  public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException {}

  @Override
  public void addStatusUpdateListener(StatusUpdateListener listener) {}

  @Override
  public void removeStatusUpdateListener(StatusUpdateListener listener) {}

}
