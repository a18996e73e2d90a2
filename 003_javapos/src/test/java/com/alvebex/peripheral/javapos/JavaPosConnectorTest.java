/*
 * Drives the connector end to end. System properties select the emulator devices, an in-process
 * gRPC server built from DeviceHosts plays the remote host, and the three connector services dial
 * it over one shared channel. Each test sends a protobuf input through a TestHost, reads the
 * single reply it produces, and then checks the emulator's HTTP pages for the device side effect.
 * All state is static and shared across tests, so any test that changes device state restores it
 * or stores what it needs itself.
 */
package com.alvebex.peripheral.javapos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltOutput;
import com.alvebex.device.protobuf.belt.v1.MoveForward;
import com.alvebex.peripheral.javapos.belt.GrpcConveyorBeltServiceFactory;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.GrpcCashDrawerService;
import com.alvebex.peripheral.javapos.printer.grpc.GrpcPrinterService;
import com.google.protobuf.ByteString;
import grpc.connector.ClientCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.printer.v1.BarcodeBlock;
import peripheral.grpc.proto.printer.v1.CachedBitmapBlock;
import peripheral.grpc.proto.printer.v1.CutPaperBlock;
import peripheral.grpc.proto.printer.v1.Header;
import peripheral.grpc.proto.printer.v1.HeaderRequest;
import peripheral.grpc.proto.printer.v1.PrintBarcodeRequest;
import peripheral.grpc.proto.printer.v1.PrintCachedBitmapRequest;
import peripheral.grpc.proto.printer.v1.PrintOnCheckRequest;
import peripheral.grpc.proto.printer.v1.PrintReceiptRequest;
import peripheral.grpc.proto.printer.v1.PrintTextRequest;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus.StatusCode;
import peripheral.grpc.proto.printer.v1.SetBitmapRequest;
import peripheral.grpc.proto.printer.v1.TextBlock;

/**
 * Every job of the JavaPOS connector, with the emulator devices, the services joined as the
 * application joins them and an in-process host.
 */
class JavaPosConnectorTest {
  /**
   * One DeviceHosts serves the whole class; the three constants below are its hosts under short
   * names.
   */
  private static final DeviceHosts HOSTS = new DeviceHosts();
  private static final TestHost<PrinterInput, PrinterOutput> PRINTER = HOSTS.printer;
  private static final TestHost<CashDrawerInput, CashDrawerOutput> DRAWER = HOSTS.drawer;
  private static final TestHost<ConveyorBeltInput, ConveyorBeltOutput> BELT = HOSTS.belt;
  /**
   * Holds the first message of each stream, added in printer, drawer, belt order during startup;
   * tests read it by that index.
   */
  private static final List<Object> CONNECTS = new ArrayList<>();
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * The one image payload used by every setBitmap call; it begins with the BMP signature bytes.
   */
  private static final byte[] BMP = {'B', 'M', 0, 1, 2, 3};

  private static Server server;
  private static ManagedChannel channel;
  /**
   * Closed in stop before the channel and server. GrpcConveyorBeltServiceFactory.create also
   * returns a Closeable, so all three kinds of service fit this list.
   */
  private static final List<Closeable> services = new ArrayList<>();

  @BeforeAll
  static void startConnector() throws Exception {
    // Set before any service is created, so that all three connector services pick their emulator
    // devices.
    System.setProperty("printer.logicalName", "emulator");
    System.setProperty("drawer.logicalName", "emulator");
    System.setProperty("belt.logicalName", "emulator");
    // A generated name keeps this in-process server apart from others in the same JVM, such as the
    // one DrawerTimeoutTest starts.
    String name = InProcessServerBuilder.generateName();
    server =
        HOSTS.serve(InProcessServerBuilder.forName(name))
            .build()
            .start();
    // One channel carries all three services, each opening its own stream over it.
    channel = InProcessChannelBuilder.forName(name).build();
    // The tenant, country, business unit and workstation values here come back in the connect
    // messages checked by eachStreamOpensWithItsConnectMessage.
    var credentials = new ClientCredentials("t1", "SE", "bu1", "ws1", "token");
    services.add(new GrpcPrinterService(channel, credentials));
    services.add(new GrpcCashDrawerService(channel, credentials));
    services.add(GrpcConveyorBeltServiceFactory.create(channel, credentials));
    // Each service sends a connect message as soon as its stream opens. Taking it here empties
    // every queue, so each later ask gets its own reply and not the connect message; next returns
    // null if it does not arrive within 10 s.
    CONNECTS.add(PRINTER.next());
    CONNECTS.add(DRAWER.next());
    CONNECTS.add(BELT.next());
  }

  @AfterAll
  static void stop() throws IOException {
    // Services close while the channel they use still exists; shutdownNow then cancels whatever
    // remains on the channel and server.
    for (Closeable service : services) {
      service.close();
    }
    channel.shutdownNow();
    server.shutdownNow();
  }

  private static Header header(String correlationId) {
    return Header.newBuilder().setCorrelationId(correlationId).build();
  }

  /**
   * Used by requests that carry nothing but a header, such as cut paper, cover open, width budget
   * and release.
   */
  private static HeaderRequest request(String correlationId) {
    return HeaderRequest.newBuilder().setHeader(header(correlationId)).build();
  }

  private static PrinterInput printText(String id, String text) {
    return PrinterInput.newBuilder()
        .setPrintText(
            PrintTextRequest.newBuilder()
                .setHeader(header(id))
                .setText(TextBlock.newBuilder().setText(text)))
        .build();
  }

  /**
   * The crc is only a cache key. It must match a key stored earlier by setBitmap, or the printer
   * answers IMAGE_NOT_IN_CACHE.
   */
  private static PrinterInput printCached(String id, long crc) {
    return PrinterInput.newBuilder()
        .setPrintCachedBitmap(
            PrintCachedBitmapRequest.newBuilder()
                .setHeader(header(id))
                .setCachedBitmap(CachedBitmapBlock.newBuilder().setImageCrc32(crc)))
        .build();
  }

  /**
   * Stores BMP under the given key and fails the calling test unless the reply is OK. The
   * correlation id is built from the key, so key 11 gives "bmp-11".
   */
  private static void setBitmap(long crc) throws InterruptedException {
    var out =
        PRINTER.ask(
            PrinterInput.newBuilder()
                .setSetBitmap(
                    SetBitmapRequest.newBuilder()
                        .setHeader(header("bmp-" + crc))
                        .setImageCrc32(crc)
                        .setImageType(SetBitmapRequest.ImageType.BMP)
                        .setImageData(ByteString.copyFrom(BMP)))
                .build());
    assertEquals(StatusCode.OK, out.getSetBitmap().getStatus().getStatus());
  }

  private static CashDrawerInput.Builder drawerInput() {
    return CashDrawerInput.newBuilder();
  }

  /**
   * The drawer protocol has its own Header type, separate from the printer's, so the fully
   * qualified name is needed.
   */
  private static peripheral.grpc.proto.cashdrawer.v1.Header drawerHeader(String id) {
    return peripheral.grpc.proto.cashdrawer.v1.Header.newBuilder().setCorrelationId(id).build();
  }

  /**
   * Returns only the response body and never checks the status code, so a missing page shows up as
   * a failed contains check.
   */
  private static String page(String path) throws Exception {
    return HTTP.send(
            HttpRequest.newBuilder(URI.create("http://localhost:9999" + path)).build(),
            HttpResponse.BodyHandlers.ofString())
        .body();
  }

  /**
   * The response is discarded; only the change it makes on the emulator matters.
   */
  private static void post(String path, String body) throws Exception {
    HTTP.send(
        HttpRequest.newBuilder(URI.create("http://localhost:9999" + path))
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build(),
        HttpResponse.BodyHandlers.discarding());
  }

  @Test
  void eachStreamOpensWithItsConnectMessage() {
    // The casts follow the order in which startConnector filled CONNECTS.
    var printer = ((PrinterOutput) CONNECTS.get(0)).getConnect();
    assertEquals("t1", printer.getTenantId());
    assertEquals("SE", printer.getCountry());
    assertEquals("ws1", ((CashDrawerOutput) CONNECTS.get(1)).getConnect().getWorkstationId());
    assertEquals("bu1", ((ConveyorBeltOutput) CONNECTS.get(2)).getConnect().getBusinessUnitId());
  }

  @Test
  void printTextReachesThePaper() throws Exception {
    // The text embeds the JavaPOS escape ESC | b C, which turns on bold; the emulator renders it
    // as a <b> element. The ack echoes the request's correlation id.
    var out = PRINTER.ask(printText("t", "Hello \u001B|bCthere"));
    assertEquals("t", out.getPrintAck().getCorrelationId());
    assertEquals(StatusCode.OK, out.getPrintAck().getStatus().getStatus());
    assertTrue(page("/emulator/printer/paper").contains("Hello <b>there</b>"));
  }

  @Test
  void printReceiptPrintsEveryBlock() throws Exception {
    // Stores key 11 right before use, because another test may already have released the device
    // and emptied the cache.
    setBitmap(11);
    var receipt =
        PrintReceiptRequest.newBuilder()
            .setHeader(header("r"))
            .addBlocks(
                PrintReceiptRequest.Block.newBuilder().setText(TextBlock.newBuilder().setText("Total")))
            .addBlocks(
                PrintReceiptRequest.Block.newBuilder()
                    .setBarcode(BarcodeBlock.newBuilder().setBarcodeText("12345678")))
            .addBlocks(
                PrintReceiptRequest.Block.newBuilder()
                    .setCachedBitmap(CachedBitmapBlock.newBuilder().setImageCrc32(11)))
            .addBlocks(
                PrintReceiptRequest.Block.newBuilder().setCutPaper(CutPaperBlock.getDefaultInstance()))
            .build();
    // All four blocks travel in one request and get one ack for the whole receipt.
    var out = PRINTER.ask(PrinterInput.newBuilder().setPrintReceipt(receipt).build());
    assertEquals(StatusCode.OK, out.getPrintAck().getStatus().getStatus());
    String paper = page("/emulator/printer/paper");
    assertTrue(paper.contains("Total"), paper);
    // The cached bitmap is embedded inline as a BMP data URI, and the cut paper block shows as a
    // horizontal rule.
    assertTrue(paper.contains("data:image/bmp;base64,Qk0AAQID"), paper);
    assertTrue(paper.contains("<hr>"), paper);
  }

  @Test
  void printBarcodeShowsTheBarcodeImage() throws Exception {
    var out =
        PRINTER.ask(
            PrinterInput.newBuilder()
                .setPrintBarcode(
                    PrintBarcodeRequest.newBuilder()
                        .setHeader(header("b"))
                        .setBarcode(
                            BarcodeBlock.newBuilder()
                                .setBarcodeText("ABC-1")
                                .setType(BarcodeBlock.BarcodeType.CODE_128)))
                .build());
    assertEquals(StatusCode.OK, out.getPrintAck().getStatus().getStatus());
    // The barcode image's alt text carries the name of the barcode type.
    assertTrue(page("/emulator/printer/paper").contains("alt=\"CODE_128\""));
  }

  @Test
  void setBitmapThenPrintCachedBitmap() throws Exception {
    setBitmap(22);
    var out = PRINTER.ask(printCached("c", 22));
    assertEquals(StatusCode.OK, out.getPrintAck().getStatus().getStatus());
  }

  @Test
  void unknownCachedBitmapIsImageNotInCache() throws Exception {
    // No test in this class stores 999_999, so the lookup misses, and the error reports the key
    // that was asked for.
    var status = PRINTER.ask(printCached("u", 999_999)).getPrintAck().getStatus();
    assertEquals(StatusCode.IMAGE_NOT_IN_CACHE, status.getStatus());
    assertEquals(999_999, status.getError().getImageCrc32());
  }

  @Test
  void cutPaper() throws Exception {
    var out = PRINTER.ask(PrinterInput.newBuilder().setCutPaper(request("cut")).build());
    assertEquals(StatusCode.OK, out.getCutPaper().getStatus().getStatus());
  }

  @Test
  void coverOpenSwitchedOnThePage() throws Exception {
    // Cover state is a switch on the emulator page set over HTTP. The finally block switches it
    // back so later print tests are not refused.
    post("/emulator/printer/cover-open", "true");
    try {
      var out = PRINTER.ask(PrinterInput.newBuilder().setCoverOpen(request("co")).build());
      assertTrue(out.getCoverOpen().getCoverOpen());
      var print = PRINTER.ask(printText("co2", "x"));
      // While the cover is open, a print is refused with COVER_OPEN and does not reach the paper.
      assertEquals(StatusCode.COVER_OPEN, print.getPrintAck().getStatus().getStatus());
    } finally {
      post("/emulator/printer/cover-open", "false");
    }
  }

  @Test
  void widthBudget() throws Exception {
    var out = PRINTER.ask(PrinterInput.newBuilder().setWidthBudget(request("w")).build());
    assertEquals(42, out.getWidthBudget().getWidthBudget());
  }

  @Test
  void printerPeripheralInfoAndStatus() throws Exception {
    var info = PRINTER.ask(PrinterInput.newBuilder().setPeripheralInfo(request("i")).build());
    // The physical device name equals "emulator", the same string that was set as the logical
    // name.
    assertEquals("emulator", info.getPeripheralInfo().getPeripheralInfo().getPhysicalDeviceName());
    var status = PRINTER.ask(PrinterInput.newBuilder().setPeripheralStatus(request("s")).build());
    assertEquals(StatusCode.OK, status.getPeripheralStatus().getStatus().getStatus());
    // Health is free text; only the connected flag inside it is checked.
    assertTrue(status.getPeripheralStatus().getHealth().contains("connected=true"));
  }

  @Test
  void printOnCheckIsRefusedByTheEmulator() throws Exception {
    var out =
        PRINTER.ask(
            PrinterInput.newBuilder()
                .setPrintOnCheck(
                    PrintOnCheckRequest.newBuilder()
                        .setHeader(header("chk"))
                        .setText(TextBlock.newBuilder().setText("pay"))
                        .setFront(true))
                .build());
    // The emulator refuses check printing with the generic UNKNOWN_ERROR code and puts the reason
    // in the error message.
    assertEquals(StatusCode.UNKNOWN_ERROR, out.getPrintAck().getStatus().getStatus());
    assertEquals("Not a Check Printer", out.getPrintAck().getStatus().getError().getMessage());
  }

  @Test
  void releaseDeviceForgetsTheCachedBitmaps() throws Exception {
    setBitmap(33);
    // Release empties the bitmap cache, so key 33, stored just before, is gone afterwards. Any
    // test that needs a cached image must therefore store it itself.
    var out = PRINTER.ask(PrinterInput.newBuilder().setReleaseDevice(request("rel")).build());
    assertEquals(StatusCode.OK, out.getReleaseDevice().getStatus().getStatus());
    var print = PRINTER.ask(printCached("after", 33));
    assertEquals(StatusCode.IMAGE_NOT_IN_CACHE, print.getPrintAck().getStatus().getStatus());
  }

  @Test
  void openDrawerThenCloseItOnThePage() throws Exception {
    // Taken before the open so the close time read later can be bounded from below; a close time
    // still at EPOCH would fail that bound.
    Instant before = Instant.now();
    var open =
        DRAWER.ask(
            drawerInput()
                .setOpenDrawer(CashDrawerInput.OpenDrawer.newBuilder().setHeader(drawerHeader("o")))
                .build());
    assertEquals(CashDrawerStatus.StatusCode.OK, open.getOpenDrawer().getStatus().getStatus());
    // The page reports the drawer state as JSON, and the gRPC call alone opened it.
    assertEquals("{\"state\":\"OPENED\"}", page("/emulator/drawer/open"));
    var isOpen =
        DRAWER.ask(
            drawerInput()
                .setIsOpen(CashDrawerInput.IsOpen.newBuilder().setHeader(drawerHeader("io")))
                .build());
    assertTrue(isOpen.getIsOpen().getOpen());

    // Closing happens on the emulator side, not through the connector. The close time read below
    // must come from this close, since it is checked against before.
    post("/emulator/drawer/is-opened", "false");
    assertEquals("{\"state\":\"CLOSED\"}", page("/emulator/drawer/open"));
    var closed =
        DRAWER.ask(
            drawerInput()
                .setLastDrawerCloseTime(
                    CashDrawerInput.LastDrawerCloseTime.newBuilder().setHeader(drawerHeader("t")))
                .build());
    long seconds = closed.getLastDrawerCloseTime().getLastDrawerCloseTime().getSeconds();
    // Close times come in whole seconds, so a close within the same second as before still passes
    // the >= check.
    assertTrue(seconds >= before.getEpochSecond(), "close time " + seconds);
  }

  @Test
  void drawerCapStatusInfoAndStatus() throws Exception {
    var cap =
        DRAWER.ask(
            drawerInput()
                .setCapStatus(CashDrawerInput.CapStatus.newBuilder().setHeader(drawerHeader("c")))
                .build());
    // The emulator drawer reports that it can tell whether it is open.
    assertTrue(cap.getCapStatus().getCapStatus());
    var info =
        DRAWER.ask(
            drawerInput()
                .setPeripheralInfo(
                    CashDrawerInput.PeripheralInfo.newBuilder().setHeader(drawerHeader("i")))
                .build());
    assertEquals("emulator", info.getPeripheralInfo().getPeripheralInfo().getPhysicalDeviceName());
    var status =
        DRAWER.ask(
            drawerInput()
                .setPeripheralStatus(
                    CashDrawerInput.PeripheralStatus.newBuilder().setHeader(drawerHeader("s")))
                .build());
    assertEquals(CashDrawerStatus.StatusCode.OK, status.getPeripheralStatus().getStatus().getStatus());
  }

  @Test
  void beltMovesForwardOnThePage() throws Exception {
    var out =
        BELT.ask(
            ConveyorBeltInput.newBuilder()
                .setMoveForward(
                    MoveForward.newBuilder()
                        .setHeader(
                            com.alvebex.device.protobuf.belt.v1.Header.newBuilder()
                                .setCorrelationId("m")))
                .build());
    assertEquals("m", out.getMoveForward().getCorrelationId());
    assertEquals(
        com.alvebex.device.protobuf.belt.v1.ConveyorBeltStatus.StatusCode.OK,
        out.getMoveForward().getStatus().getStatus());
    // After a forward move, the belt page reports the MOVE state.
    assertEquals("{\"state\":\"MOVE\"}", page("/emulator/belt/move"));
  }

  @Test
  void emulatorPageIsServed() throws Exception {
    // One page holds the controls for all three devices; the test only looks for their endpoint
    // paths in its HTML.
    String html = page("/emulator");
    assertTrue(html.contains("/emulator/printer/paper"));
    assertTrue(html.contains("/emulator/drawer/is-opened"));
    assertTrue(html.contains("/emulator/belt/stop"));
  }
}
