package com.alvebex.peripheral.javapos.printer.grpc;

import com.alvebex.peripheral.javapos.printer.DefaultPrinterService;
import com.alvebex.peripheral.javapos.printer.PrinterService;
import com.alvebex.peripheral.javapos.printer.grpc.handlers.PrinterInputHandler;

import grpc.connector.ClientCredentials;
import grpc.connector.ExecutorFactory;
import grpc.connector.GrpcConnection;

import io.grpc.ManagedChannel;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import peripheral.grpc.proto.printer.v1.Header;
import peripheral.grpc.proto.printer.v1.Printer;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterServiceGrpc;

/**
 * Connects gRPC to the JPOS printer.
 *
 * @see GrpcConnection
 */
public class GrpcPrinterService implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(GrpcPrinterService.class);

  private final ClientCredentials credentials;
  private final GrpcConnection<PrinterInput, PrinterOutput> connection;
  private final PrinterHandlers handlers;
  private final PrinterService printerService;

  /**
   * Creates a new printer service with default handlers and no customizations to the JPOS printer
   * interactions.
   *
   * @see #GrpcPrinterService(io.grpc.ManagedChannel, grpc.connector.ClientCredentials,
   *     PrinterHandlers, PrinterService)
   */
  public GrpcPrinterService(ManagedChannel channel, ClientCredentials credentials) {
    // Uses the default handler registry and a DefaultPrinterService with no JPOS customizations.
    this(channel, credentials, new PrinterHandlersRegistry(), new DefaultPrinterService());
  }

  /**
   * Creates a new printer service using the given channel and credentials. Works as the adapter
   * between gRPC, JPOS and the incoming messages from the client, by delegating to the given
   * {@code handlers} for individual message support.
   *
   * @param channel gRPC channel
   * @param credentials client credentials
   * @param handlers gRPC message to {@link PrinterInputHandler} map
   * @param printerService JPOS service with any customizations.
   */
  public GrpcPrinterService(
      ManagedChannel channel,
      ClientCredentials credentials,
      PrinterHandlers handlers,
      PrinterService printerService) {

    this.credentials = credentials;
    this.handlers = handlers;
    this.printerService = printerService;
    // A single-thread executor runs incoming stream callbacks one at a time, so handlers never
    // drive the printer concurrently.
    var service =
        PrinterServiceGrpc.newStub(channel)
            .withExecutor(ExecutorFactory.singleThreadExecutor("grpc-printer-incoming"))
            .withCallCredentials(credentials.callCredentials());
    // The connection calls onConnect once the stream is up and onMessage for each PrinterInput
    // received.
    this.connection = new GrpcConnection<>(
        "grpc-printer", channel, service::printerStream, this::onConnect, this::onMessage);
  }

  @Override
  public void close() {
    LOG.info("Close gRPC printer");
    // gRPC is closed before the device is released, so no further message can reach a printer that
    // is being released.
    connection.close();
    LOG.info("Close JPOS printer");
    printerService.releaseDevice();
  }

  /**
   * The first message on a new stream identifies this workstation to the server, using the
   * credential fields.
   */
  private void onConnect() {
    final var printer =
        Printer.newBuilder()
            .setTenantId(credentials.tenantId())
            .setBusinessUnitId(credentials.businessUnitId())
            .setCountry(credentials.countryCode())
            .setWorkstationId(credentials.workstationId())
            .build();
    LOG.info("Connect as {}/Printer", credentials);
    connection.send(PrinterOutput.newBuilder().setConnect(printer).build());
  }

  private void onMessage(PrinterInput input) {
    // An unregistered message case makes PrinterHandlersRegistry throw here, before any MDC entry
    // is set and without sending a reply.
    final var handler = handlers.getHandler(input.getMessageCase());
    final var header = handler.getHeader(input);
    final var printer = header.getPrinter();
    // The MDC entries are removed when the block exits, even on exception, so they never tag later
    // log lines on the shared incoming thread.
    try (final var mdcCorrelationId = MDC.putCloseable("Correlation-Id", header.getCorrelationId());
        final var mdcTenantId = MDC.putCloseable("Tenant-Id", printer.getTenantId());
        final var mdcBusinessUnitId =
            MDC.putCloseable("Business-Unit-Id", printer.getBusinessUnitId());
        final var mdcWorkstationId =
            MDC.putCloseable("Workstation-Id", printer.getWorkstationId())) {

      final var output = handler.handle(printerService, input);
      // Each input produces exactly one output. If handle throws, nothing is sent.
      connection.send(output);
    }
  }
}
