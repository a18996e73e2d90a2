/*
 * Connects the conveyor belt to a server over a bidirectional gRPC stream held by a
 * GrpcConnection. On connect it sends a Connect message that identifies the workstation from the
 * credentials. Each inbound message is routed by its message case to a handler and run against the
 * belt service with a seven-second limit, and the handler's output is sent back on the same
 * connection. close shuts the connection before releasing the device.
 */
package com.alvebex.peripheral.javapos.belt.grpc;

import com.alvebex.device.protobuf.belt.v1.ConveyorBelt;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltOutput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltServiceGrpc;
import com.alvebex.device.protobuf.belt.v1.Header;
import com.alvebex.peripheral.javapos.belt.ConveyorBeltConfig;
import com.alvebex.peripheral.javapos.belt.ConveyorBeltService;
import com.alvebex.peripheral.javapos.belt.DefaultConveyorBeltService;
import com.alvebex.peripheral.javapos.belt.grpc.handlers.ConveyorBeltInputHandler;

import grpc.connector.ClientCredentials;
import grpc.connector.GrpcConnection;

import io.grpc.ManagedChannel;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/** Initiates a bidirectional conveyor belt stream to the server. */
public class GrpcConveyorBeltServiceImpl implements GrpcConveyorBeltService {
  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Given in seconds: it is passed with TimeUnit.SECONDS to the handler's timed handle call.
   */
  private static final long CONVEYOR_BELT_TIMEOUT = 7L;

  private final ClientCredentials credentials;

  private final ConveyorBeltHandlers handlers;
  private final ConveyorBeltService beltService;
  private final GrpcConnection<ConveyorBeltInput, ConveyorBeltOutput> connection;

  /**
   * Constructor.
   *
   * @param channel grpc channel.
   * @param credentials credentials.
   * @param config configuration of conveyor belt.
   */
  public GrpcConveyorBeltServiceImpl(
      ManagedChannel channel, ClientCredentials credentials, final ConveyorBeltConfig config) {
    // DefaultConveyorBeltService tries to open the device while it is being constructed, so
    // building this service already touches the hardware.
    this(channel, credentials, new ConveyorBeltHandlersRegistry(),
         new DefaultConveyorBeltService(config));
  }

  GrpcConveyorBeltServiceImpl(
      final ManagedChannel channel,
      final ClientCredentials credentials,
      final ConveyorBeltHandlers handlers,
      final ConveyorBeltService beltService) {

    this.credentials = credentials;
    this.handlers = handlers;
    this.beltService = beltService;
    // Incoming stream callbacks run on a new virtual thread per task. Thread names use the shown
    // prefix followed by a counter that starts at 1.
    var stub =
        ConveyorBeltServiceGrpc.newStub(channel)
            .withExecutor(
                Executors.newThreadPerTaskExecutor(
                    Thread.ofVirtual().name("grpc-conveyorbelt-incoming-", 1).factory()));
    // The credentials' call credentials are attached to every call made through the stub.
    stub = stub.withCallCredentials(credentials.callCredentials());
    // The connection receives the stub's stream method together with onConnect and onMessage as
    // callbacks.
    this.connection =
        new GrpcConnection<>(
            "grpc-conveyorbelt",
            channel,
            stub::conveyorBeltStream,
            this::onConnect,
            this::onMessage);
  }

  @Override
  public void close() {
    // close the grpc connection
    LOG.info("Close gRPC conveyor belt");
    // The stream is closed first, and only then is the JPOS device released.
    connection.close();
    // release the peripheral
    LOG.info("Close JPOS conveyor belt");
    beltService.releaseDevice();
  }

  private void onConnect() {
    LOG.info("Connect as {}/ConveyorBelt", credentials);
    try {
      // Each credential field is read on every connect, so the values current at that moment are
      // sent.
      var conveyorBelt =
          ConveyorBelt.newBuilder()
              .setTenantId(credentials.tenantId())
              .setBusinessUnitId(credentials.businessUnitId())
              .setCountry(credentials.countryCode())
              .setWorkstationId(credentials.workstationId())
              .build();
      connection.send(ConveyorBeltOutput.newBuilder().setConnect(conveyorBelt).build());
    } catch (NullPointerException e) {
      LOG.error(
          "NPE on credentials access [{}/ConveyorBelt]. A new connect will be scheduled",
          credentials,
          e);
    }
  }

  private void onMessage(ConveyorBeltInput input) {
    // An unregistered message case throws IllegalStateException here, before any MDC keys are set.
    ConveyorBeltInputHandler handler = handlers.getHandler(input.getMessageCase());
    Header header = handler.getHeader(input);
    var conveyorBelt = header.getConveyorBelt();
    // Try-with-resources puts the four keys into the MDC and removes each one when the block ends.
    // They therefore stay in place while the handler runs and while the output is sent.
    try (var correlationIdMdc = MDC.putCloseable("Correlation-Id", header.getCorrelationId());
        var tenantIdMdc = MDC.putCloseable("Tenant-Id", conveyorBelt.getTenantId());
        var businessUnitIdMdc =
            MDC.putCloseable("Business-Unit-Id", conveyorBelt.getBusinessUnitId());
        var workstationIdMdc =
            MDC.putCloseable("Workstation-Id", conveyorBelt.getWorkstationId())) {
      // Blocks for at most seven seconds. The handler's result, or its error output, is what gets
      // sent.
      var output = handler.handle(beltService, input, CONVEYOR_BELT_TIMEOUT, TimeUnit.SECONDS);
      connection.send(output);
    }
  }
}
