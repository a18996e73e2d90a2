/*
 * Declares the receipt printer operations used on top of the JposPeripheral lifecycle of open,
 * claim and enable. The names and parameters follow JavaPOS POSPrinter, so an implementation can
 * delegate call by call. Every method throws JposException except the add and remove status update
 * listener methods. Station arguments select the print station using JavaPOS station constants.
 */
package com.alvebex.peripheral.javapos.jpos;

import jpos.JposException;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

public interface JposPrinter extends JposPeripheral {

  void removeErrorListener(ErrorListener listener) throws JposException;

  void addErrorListener(ErrorListener listener) throws JposException;

  void addStatusUpdateListener(StatusUpdateListener listener);

  void removeStatusUpdateListener(StatusUpdateListener listener);

  /**
   * When async mode is on, print calls may return before output finishes, and errors then arrive
   * through ErrorListener instead of being thrown.
   */
  void setAsyncMode(boolean state) throws JposException;

  void setCharacterSet(int characterSet) throws JposException;

  void setRecLineChars(int recLineChars) throws JposException;

  int getRecLineChars() throws JposException;

  String getRecLineCharsList() throws JposException;

  void clearOutput() throws JposException;

  void cutPaper(int cutType) throws JposException;

  void printNormal(int station, String data) throws JposException;

  boolean getCapSlpPresent() throws JposException;

  void changePrintSide(int side) throws JposException;

  /**
   * Registers an image file under bitmapNumber so that later printed data can refer to it by that
   * number.
   */
  void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment)
      throws JposException;
  void printBarCode(
      int station, String data, int symbology, int height, int width, int alignment, int textPos)
      throws JposException;

  String getCharacterSetList() throws JposException;
  int getCharacterSet() throws JposException;

  void directIO(int command, int[] data, Object obj) throws JposException;
  boolean getCoverOpen() throws JposException;

  /**
   * This is the in-memory variant of printBitmap. It takes image bytes, and type states their
   * format instead of a file name.
   */
  void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException;

  /**
   * Prints the bitmap in the given file. Width and alignment apply as in setBitmap.
   */
  void printBitmap(int station, String fileName, int width, int alignment) throws JposException;
}
