/*
 * Checks that a JposException thrown while printing reaches the caller as a status code and
 * message in the print acknowledgement. It also checks that a receipt naming a bitmap absent from
 * the cache is answered with IMAGE_NOT_IN_CACHE before any of its blocks are printed. Each test
 * puts a FailingPrinter behind a DefaultPrinterService and calls a handler directly with a
 * PrinterInput, then reads the status from the returned ack, so no gRPC server or stream is
 * involved.
 */
package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.peripheral.javapos.printer.DefaultPrinterService;
import com.alvebex.peripheral.javapos.printer.PrinterMock;
import java.util.ArrayList;
import java.util.List;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;
import peripheral.grpc.proto.printer.v1.CachedBitmapBlock;
import peripheral.grpc.proto.printer.v1.Header;
import peripheral.grpc.proto.printer.v1.PrintReceiptRequest;
import peripheral.grpc.proto.printer.v1.PrintTextRequest;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterStatus.StatusCode;
import peripheral.grpc.proto.printer.v1.TextBlock;

/** How printer failures become status codes, and what a print does when a bitmap is missing. */
class PrinterErrorMappingTest {

  /** A mock printer that fails every print with the given error, or records what it prints. */
  private static final class FailingPrinter extends PrinterMock {
    /**
     * Filled only when error is null; the receipt test uses it to show that the text block before
     * the missing bitmap was not printed either.
     */
    final List<String> printed = new ArrayList<>();
    private final JposException error;

    FailingPrinter(JposException error) {
      this.error = error;
    }

    @Override
    public void printNormal(int station, String data) throws JposException {
      // A null error makes this a working printer; otherwise every call throws the same exception
      // instance.
      if (error != null) {
        throw error;
      }
      printed.add(data);
    }
  }

  private static PrinterInput printText(String text) {
    return PrinterInput.newBuilder()
        .setPrintText(
            PrintTextRequest.newBuilder()
                .setHeader(Header.newBuilder().setCorrelationId("x"))
                .setText(TextBlock.newBuilder().setText(text)))
        .build();
  }

  @ParameterizedTest
  @CsvSource({
    // Each row holds a code, an extended code and the expected StatusCode. The strings are joined
    // from int constants at compile time, and JUnit turns the third column into a StatusCode by
    // its constant name. Only the last row uses JPOS_E_OFFLINE: there the cover-open extended code
    // is expected to give UNKNOWN_ERROR, so the extended code is expected to count only under
    // JPOS_E_EXTENDED.
    JposConst.JPOS_E_EXTENDED + "," + POSPrinterConst.JPOS_EPTR_COVER_OPEN + ",COVER_OPEN",
    JposConst.JPOS_E_EXTENDED + "," + POSPrinterConst.JPOS_EPTR_REC_EMPTY + ",OUT_OF_PAPER",
    JposConst.JPOS_E_EXTENDED + "," + POSPrinterConst.JPOS_EPTR_BADFORMAT + ",BAD_BITMAP_FORMAT",
    JposConst.JPOS_E_EXTENDED + "," + POSPrinterConst.JPOS_EPTR_TOOBIG + ",BITMAP_TOO_LARGE",
    JposConst.JPOS_E_EXTENDED + ",999,UNKNOWN_ERROR",
    JposConst.JPOS_E_OFFLINE + "," + POSPrinterConst.JPOS_EPTR_COVER_OPEN + ",UNKNOWN_ERROR"
  })
  void jposErrorsMapToStatusCodes(int code, int extended, StatusCode expected) {
    // The message is asserted word for word below, so the handler must pass the exception's
    // message through unchanged.
    var error = new JposException(code, extended, "device says no");
    var service = new DefaultPrinterService(new FailingPrinter(error));
    var status = new PrintTextHandler().handle(service, printText("x")).getPrintAck().getStatus();
    assertEquals(expected, status.getStatus());
    assertEquals("device says no", status.getError().getMessage());
  }

  @Test
  void receiptWithAMissingBitmapPrintsNothing() {
    var printer = new FailingPrinter(null);
    var service = new DefaultPrinterService(printer);
    // The text block comes before the bitmap block, so an empty printed list means the cache is
    // checked for the whole receipt before printing begins.
    var receipt =
        PrintReceiptRequest.newBuilder()
            .setHeader(Header.newBuilder().setCorrelationId("r"))
            .addBlocks(
                PrintReceiptRequest.Block.newBuilder().setText(TextBlock.newBuilder().setText("a")))
            .addBlocks(
                PrintReceiptRequest.Block.newBuilder()
                    .setCachedBitmap(CachedBitmapBlock.newBuilder().setImageCrc32(123_456_789L)))
            .build();
    var status =
        new PrintReceiptHandler()
            .handle(service, PrinterInput.newBuilder().setPrintReceipt(receipt).build())
            .getPrintAck()
            .getStatus();
    assertEquals(StatusCode.IMAGE_NOT_IN_CACHE, status.getStatus());
    // The error carries the CRC that was asked for, here 123_456_789.
    assertEquals(123_456_789L, status.getError().getImageCrc32());
    assertTrue(printer.printed.isEmpty(), "printed " + printer.printed);
  }
}
