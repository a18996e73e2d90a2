/*
 * Bridges a bidirectional gRPC stream to a local cash drawer service. The constructor builds an
 * async stub with an incoming-message executor and the credentials' call credentials, then hands
 * the stream factory and two callbacks to GrpcConnection. When the stream connects, onConnect
 * sends a Connect output that identifies this workstation's drawer. Each incoming input is routed
 * by its message case to a handler, and the handler's output is sent back on the same connection.
 * close shuts the connection first and then releases the device.
 */
package com.alvebex.peripheral.javapos.cashdrawer.grpc;

import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;
import com.alvebex.peripheral.javapos.cashdrawer.DefaultCashDrawerService;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.CashDrawerInputHandler;

import grpc.connector.ClientCredentials;
import grpc.connector.ExecutorFactory;
import grpc.connector.GrpcConnection;

import io.grpc.ManagedChannel;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawer;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerServiceGrpc;
import peripheral.grpc.proto.cashdrawer.v1.Header;

/**
 * Connects to a configured gRPC backend that allows communication to jpos-cash drawers.
 *
 * <p>Uses an optionally injectable list of input handlers that convert incoming commands to output
 * responses.
 *
 */
public class GrpcCashDrawerService implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(GrpcCashDrawerService.class);

  private final ClientCredentials credentials;
  private final CashDrawerHandlers handlers;
  private final CashDrawerService cashDrawerService;
  private final GrpcConnection<CashDrawerInput, CashDrawerOutput> connection;

  public GrpcCashDrawerService(ManagedChannel channel, ClientCredentials credentials) {
    // The public constructor wires in the default handler registry and DefaultCashDrawerService.
    // The package-private constructor below lets both be injected instead.
    this(channel, credentials, new CashDrawerHandlersRegistry(), new DefaultCashDrawerService());
  }

  GrpcCashDrawerService(
      ManagedChannel channel,
      ClientCredentials credentials,
      CashDrawerHandlers handlers,
      CashDrawerService cashDrawerService) {

    // These fields are assigned before the connection is built, because onConnect and onMessage
    // read them.
    this.credentials = credentials;
    this.handlers = handlers;
    this.cashDrawerService = cashDrawerService;

    // The executor and call credentials are set on the stub itself, so every stream opened through
    // service::cashDrawerStream carries them.
    CashDrawerServiceGrpc.CashDrawerServiceStub service =
        CashDrawerServiceGrpc.newStub(channel)
            .withExecutor(ExecutorFactory.singleThreadExecutor("grpc-cashdrawer-incoming"))
            .withCallCredentials(credentials.callCredentials());

    // GrpcConnection gets a method reference that opens the stream, not an open stream. This lets
    // it call cashDrawerStream again whenever it needs a new stream.
    this.connection =
        new GrpcConnection<>(
            "grpc-cashdrawer",
            channel,
            service::cashDrawerStream,
            this::onConnect,
            this::onMessage);
  }

  @Override
  public void close() {
    LOG.info("Close gRPC cash drawer");
    // The stream is closed before the JPOS device is released.
    this.connection.close();

    LOG.info("Close JPOS cash drawer");
    cashDrawerService.releaseDevice();
  }

  private void onConnect() {
    // The identity sent on connect is made of the four credential values tenant, business unit,
    // country and workstation.
    CashDrawer cashDrawer =
        CashDrawer.newBuilder()
            .setTenantId(credentials.tenantId())
            .setBusinessUnitId(credentials.businessUnitId())
            .setCountry(credentials.countryCode())
            .setWorkstationId(credentials.workstationId())
            .build();

    LOG.info("Connect as {}/CashDrawer", credentials);
    connection.send(CashDrawerOutput.newBuilder().setConnect(cashDrawer).build());
  }

  private void onMessage(CashDrawerInput input) {
    // The handler is chosen by the input's oneof message case. That handler's getHeader knows
    // which variant holds the header, so the header and its drawer are read through it.
    CashDrawerInputHandler handler = handlers.getHandler(input.getMessageCase());
    Header header = handler.getHeader(input);
    CashDrawer cashDrawer = header.getCashDrawer();

    // Try-with-resources removes all four MDC keys when the block exits, even if sending throws.
    // Log lines written during handling carry the correlation and drawer ids. handle itself
    // catches exceptions and returns an error output, so handler failures are still answered on
    // the stream.
    try (var correlationIdContext = MDC.putCloseable("Correlation-Id", header.getCorrelationId());
        var tenantIdContext = MDC.putCloseable("Tenant-Id", cashDrawer.getTenantId());
        var businessUnitIdContext =
            MDC.putCloseable("Business-Unit-Id", cashDrawer.getBusinessUnitId());
        var workstationIdContext =
            MDC.putCloseable("Workstation-Id", cashDrawer.getWorkstationId())) {
      CashDrawerOutput output = handler.handle(cashDrawerService, input);
      connection.send(output);
    }
  }
}
