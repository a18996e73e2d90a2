package com.alvebex.peripheral.javapos.printer;

import com.alvebex.peripheral.javapos.jpos.JposPrinter;

public class JPosPrinterFactory {

  private JPosPrinterFactory() {}

  /**
   * Create a printer instance.
   *
   * @param logicalName the device logical name
   * @return a printer instance
   */
  public static JposPrinter createPrinter(String logicalName) {
    // Matching ignores case. Any other value, including null, gives a PrinterReal.
    if ("mock".equalsIgnoreCase(logicalName)) {
      return new PrinterMock();
    } else if ("emulator".equalsIgnoreCase(logicalName)) {
      return new PrinterEmulator();
    }
    return new PrinterReal();
  }
}
