/*
 * Bridges a gRPC cash drawer stream to the local cash drawer device. GrpcConnection drives the
 * flow through two callbacks: onConnect sends this workstation's identity, and onMessage picks the
 * registered handler for the message case, tags the log context with the request header's
 * identifiers, runs the handler against the shared device service with a seven-second limit, and
 * sends its output back on the same connection. close shuts the stream first and then releases the
 * device.
 */
package com.alvebex.peripheral.javapos.cashdrawer.grpc;

import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;
import com.alvebex.peripheral.javapos.cashdrawer.DefaultCashDrawerService;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.CashDrawerInputHandler;

import grpc.connector.ClientCredentials;
import grpc.connector.GrpcConnection;

import io.grpc.ManagedChannel;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawer;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerServiceGrpc;
import peripheral.grpc.proto.cashdrawer.v1.Header;

/**
 * Manages the connection to the gRPC server and delegates the incoming messages to applicable
 * handler.
 */
public class GrpcCashDrawerService implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(GrpcCashDrawerService.class);
    // in seconds
    private static final long CASH_DRAWER_TIMEOUT = 7;

    private final ClientCredentials credentials;
    private final CashDrawerHandlers handlers;
    private final CashDrawerService cashDrawerService;
    private final GrpcConnection<CashDrawerInput, CashDrawerOutput> connection;

    /**
     * Uses the default handler registry and device service; the package-private overload accepts
     * replacements for both.
     */
    public GrpcCashDrawerService(
            final ManagedChannel channel, final ClientCredentials credentials) {
        this(
                channel,
                credentials,
                new CashDrawerHandlersRegistry(),
                new DefaultCashDrawerService());
    }

    /**
     * Create a gRPC service backed by a custom cash drawer service.
     *
     * @param channel the managed channel to use
     * @param credentials client credentials
     * @param handlers handlers for serving the gRPC requests
     * @param cashDrawerService cash drawer service
     */
    GrpcCashDrawerService(
            final ManagedChannel channel,
            final ClientCredentials credentials,
            final CashDrawerHandlers handlers,
            final CashDrawerService cashDrawerService) {
        this.credentials = credentials;
        this.handlers = handlers;
        this.cashDrawerService = cashDrawerService;

        // Stream callbacks are delivered on a new virtual thread per task, and every call carries
        // the credentials' call credentials.
        var service =
                CashDrawerServiceGrpc.newStub(channel)
                        .withExecutor(
                                Executors.newThreadPerTaskExecutor(
                                        Thread.ofVirtual()
                                                .name("grpc-cashdrawer-incoming-", 1)
                                                .factory()))
                        .withCallCredentials(credentials.callCredentials());

        // Assigned last, after every other field, because the onConnect and onMessage callbacks
        // handed over here read credentials, handlers and cashDrawerService, and both send through
        // this connection.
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
        this.connection.close();

        LOG.info("Close JPOS cash drawer");
        this.cashDrawerService.releaseDevice();
    }

    @SuppressWarnings("PMD.AvoidCatchingNPE")
    private void onConnect() {
        LOG.info("Connect as {}/CashDrawer", this.credentials);
        // Protobuf setters reject null, so a null from any credentials accessor throws
        // NullPointerException; the catch logs it and no connect message is sent on this attempt.
        try {
            var sender =
                    CashDrawer.newBuilder()
                            .setTenantId(this.credentials.tenantId())
                            .setBusinessUnitId(this.credentials.businessUnitId())
                            .setCountry(this.credentials.countryCode())
                            .setWorkstationId(this.credentials.workstationId())
                            .build();

            this.connection.send(CashDrawerOutput.newBuilder().setConnect(sender).build());
        } catch (NullPointerException e) {
            LOG.error(
                    "NPE on credentials access [{}/CashDrawer]. A new connect will be scheduled",
                    this.credentials,
                    e);
        }
    }

    private void onMessage(final CashDrawerInput input) {
        // An unregistered case throws IllegalStateException here, before any MDC key is set and
        // without sending a reply.
        var handler = this.handlers.getHandler(input.getMessageCase());
        // The header comes from the case-specific getter; protobuf getters return default
        // instances, so a missing header yields empty strings rather than null.
        final var header = handler.getHeader(input);
        final var cashDrawer = header.getCashDrawer();

        // Each MDC entry is removed when the block exits, even if handle or send throws, so one
        // message's identifiers do not appear in later log lines on this thread.
        try (var correlationIdMdc = MDC.putCloseable("Correlation-Id", header.getCorrelationId());
                var tenantIdMdc = MDC.putCloseable("Tenant-Id", cashDrawer.getTenantId());
                var businessUnitIdMdc =
                        MDC.putCloseable("Business-Unit-Id", cashDrawer.getBusinessUnitId());
                var workstationIdMdc =
                        MDC.putCloseable("Workstation-Id", cashDrawer.getWorkstationId())) {

            var output =
                    handler.handle(
                            this.cashDrawerService, input, CASH_DRAWER_TIMEOUT, TimeUnit.SECONDS);
            this.connection.send(output);
        }
    }
}
