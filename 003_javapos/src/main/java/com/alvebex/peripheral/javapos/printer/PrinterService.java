package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.PeripheralService;

import java.net.URL;

/**
 * Basic interface for communication with receipt printer.
 */
public interface PrinterService extends PeripheralService {

  /**
   * Get the configured printer width.
   * @return the number of characters per row the printer can print
   */
  int getWidthBudget();

  /**
   * Print text.
   * @param data the text
   */
  void print(String data);

  /**
   * Print a bitmap created from image data.
   * @param image the image data
   */
  void printImage(byte[] image);

  /**
   * Load a bitmap in printer memory.
   * @param bitmapNumber the assigned number
   * @param url the images location
   */
  void setBitmap(int bitmapNumber, URL url);

  /**
   * Print a bitmap from printer memory.
   * @param bitmapNumber the assigned number
   */
  void printCachedBitmap(int bitmapNumber);

  /**
   * Perform paper cut.
   */
  void cutPaper();

  /**
   * Get cover open status.
   * @return true if cover open or false if closed
   */
  boolean getCoverOpen();

  /**
   * Print data about barcode.
   * @param barcode the barcode
   */
  void printBarcode(Barcode barcode);

  /**
   * Print data on cheque.
   * @param data the data
   * @param front whether to print on the front side
   */
  void printOnCheck(String data, boolean front);
}
