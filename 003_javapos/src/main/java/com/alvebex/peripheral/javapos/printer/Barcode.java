package com.alvebex.peripheral.javapos.printer;

public record Barcode(String data, BarcodeType type, BarcodeTextOption textOption) {

  /**
   * Each constant carries the symbology number passed to the printer's printBarCode call.
   */
  public enum BarcodeType {
    // 1D
    UPC_A(101),
    UPC_E(102),
    EAN_8(103),
    EAN_13(104),
    INTERLEAVED_2_5(106),
    CODABAR(107),
    CODE_39(108),
    CODE_93(109),
    CODE_128(110),
    EAN_128(120),
    RSS_14(131),
    // 2D
    PDF_417(201),
    QR_CODE(204);

    private final int symbology;

    BarcodeType(int index) {
      this.symbology = index;
    }

    public int getSymbology() {
      return symbology;
    }

    /**
     * Linear scan over all constants. An unknown symbology throws IllegalArgumentException rather
     * than returning null.
     */
    public static BarcodeType fromSymbology(int symbology) {
      for (BarcodeType type : values()) {
        if (type.symbology == symbology) {
          return type;
        }
      }
      throw new IllegalArgumentException("Invalid enum symbology: " + symbology);
    }
  }

  /**
   * The constant, not the ordinal, is passed as the text position argument of printBarCode.
   */
  public enum BarcodeTextOption {
    // JavaPOS barcode text position values
    ABOVE(-12),
    BELOW(-13),
    NONE(-11);

    private final int constant;

    BarcodeTextOption(int constant) {
      this.constant = constant;
    }

    public int jposConstant() {
      return constant;
    }
  }
}
