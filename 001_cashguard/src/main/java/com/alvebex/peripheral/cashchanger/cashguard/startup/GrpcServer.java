package com.alvebex.peripheral.cashchanger.cashguard.startup;

import com.alvebex.peripheral.cashchanger.cashguard.application.ExecutorServiceFactory;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions.GrpcServerException;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import preferences.api.PreferencesAccessor;

/**
 * Hosts the gRPC server and registers services.
 *
 * <p>This class provides a utility method to start a gRPC server on a configurable port and
 * register the provided gRPC services.
 */
class GrpcServer {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final int DEFAULT_PORT = 9000;
  private static final String PORT_ENV_VAR = "PORT";
  private static final String VIRTUAL_THREAD_PREFIX = "virtual-";

  private GrpcServer() {}

  /**
   * Registers the provided gRPC services to the server and starts the server on the configurable
   * port. The port defaults to 9000 but can be set through the PORT preference.
   */
  static Server start(BindableService... services) throws GrpcServerException {
    try {
      var config = createServerConfiguration();
      var server = buildServer(services, config);
      server.start();
      LOG.info("Server listening on port {}", config.port());
      return server;
    } catch (IOException e) {
      throw new GrpcServerException("Failed to start gRPC server", e);
    }
  }

  private static ServerConfiguration createServerConfiguration() {
    // Read through preferences under the key "PORT"; 9000 when the preference is absent.
    var port = PreferencesAccessor.preferences().getInt(PORT_ENV_VAR, DEFAULT_PORT);
    return new ServerConfiguration(
        port,
        new UncaughtExceptionInterceptor(),
        new ParseTokenInterceptor(),
        ExecutorServiceFactory.virtualThreadExecutor(VIRTUAL_THREAD_PREFIX));
  }

  private static Server buildServer(BindableService[] services, ServerConfiguration config) {
    ServerBuilder<?> serverBuilder = ServerBuilder.forPort(config.port());

    for (var service : services) {
      // ServerInterceptors.intercept calls the last array element first. The exception interceptor
      // therefore wraps token parsing and sees failures raised by it; swapping the order changes
      // that.
      serverBuilder.addService(
          ServerInterceptors.intercept(
              service,
              new ServerInterceptor[] {config.tokenInterceptor(), config.exceptionInterceptor()}));
    }

    // Calls are dispatched on a virtual-thread executor created with the "virtual-" prefix instead
    // of gRPC's default executor.
    return serverBuilder.executor(config.executor()).build();
  }

  record ServerConfiguration(
      int port,
      UncaughtExceptionInterceptor exceptionInterceptor,
      ParseTokenInterceptor tokenInterceptor,
      ExecutorService executor) {}
}
