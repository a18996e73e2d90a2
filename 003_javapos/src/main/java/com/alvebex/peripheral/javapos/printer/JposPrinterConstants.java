package com.alvebex.peripheral.javapos.printer;

/** A collection of string constants to control the POSPrinter. */
public enum JposPrinterConstants {
  NONE(""),
  STYLE_NORMAL("\u001B|N"),
  STYLE_BOLD("\u001B|bC"),
  STYLE_ITALIC("\u001B|iC"),
  SIZE_NORMAL("\u001B|1C"),
  SIZE_WIDE("\u001B|2C"),
  SIZE_HIGH("\u001B|3C"),
  SIZE_WIDE_HIGH("\u001B|4C"),
  BITMAP_HEAD("\u001B|"),
  BITMAP_TAIL("B"),
  REVERTVIDEO_NORMAL("\u001B|!rvC"),
  REVERTVIDEO_INVERTED("\u001B|rvC");

  /**
   * Same character that starts every escape sequence below.
   */
  public static final char JPOS_PREFIX = 0x1B;

  private final String controlCharacters;

  JposPrinterConstants(String controlCharacters) {
    this.controlCharacters = controlCharacters;
  }

  public String getControlCharacters() {
    return controlCharacters;
  }

  /**
   * Get the constant based on a string.
   *
   * @param value the string to resolve
   * @return a matching constant
   */
  public static JposPrinterConstants fromString(String value) {
    for (JposPrinterConstants constant : JposPrinterConstants.values()) {
      if (NONE == constant || BITMAP_TAIL == constant) {
        // NONE would match any value, BITMAP_TAIL is only checked as a suffix
        continue;
      }
      boolean matchStart = value.startsWith(constant.getControlCharacters());
      if (matchStart && BITMAP_HEAD == constant) {
        if (value.endsWith(BITMAP_TAIL.getControlCharacters())) {
          return BITMAP_HEAD;
        }
      } else if (matchStart) {
        return constant;
      }
    }
    return NONE;
  }
}
