/*
 * Describes a barcode to print: its data, a symbology and a position for the human-readable text.
 * Each enum constant carries the JavaPOS int that printBarCode expects. A null type is replaced by
 * the configured default when the barcode is printed.
 */
package com.alvebex.peripheral.javapos.printer;

import jpos.POSPrinterConst;

public record Barcode(String data, BarcodeType type, BarcodeTextOption textOption) {

  public enum BarcodeType {
    // 1D
    UPC_A(POSPrinterConst.PTR_BCS_UPCA),
    UPC_E(POSPrinterConst.PTR_BCS_UPCE),
    EAN_8(POSPrinterConst.PTR_BCS_EAN8),
    EAN_13(POSPrinterConst.PTR_BCS_EAN13),
    INTERLEAVED_2_5(POSPrinterConst.PTR_BCS_ITF),
    CODABAR(POSPrinterConst.PTR_BCS_Codabar),
    CODE_39(POSPrinterConst.PTR_BCS_Code39),
    CODE_93(POSPrinterConst.PTR_BCS_Code93),
    CODE_128(POSPrinterConst.PTR_BCS_Code128),
    EAN_128(POSPrinterConst.PTR_BCS_EAN128),
    RSS_14(POSPrinterConst.PTR_BCS_RSS14),
    // 2D
    PDF_417(POSPrinterConst.PTR_BCS_PDF417),
    QR_CODE(POSPrinterConst.PTR_BCS_QRCODE);

    private final int symbology;

    BarcodeType(int symbology) {
      this.symbology = symbology;
    }

    public int getSymbology() {
      return symbology;
    }

    /**
     * Searches all constants in a linear scan. An int that matches no constant throws
     * IllegalArgumentException instead of returning null.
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

  public enum BarcodeTextOption {
    // JavaPOS barcode text position values
    ABOVE(POSPrinterConst.PTR_BC_TEXT_ABOVE),
    BELOW(POSPrinterConst.PTR_BC_TEXT_BELOW),
    NONE(POSPrinterConst.PTR_BC_TEXT_NONE);

    private final int constant;

    BarcodeTextOption(int constant) {
      this.constant = constant;
    }

    /**
     * This value is passed unchanged as the text position argument of printBarCode.
     */
    public int jposConstant() {
      return constant;
    }
  }
}
