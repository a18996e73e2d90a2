/*
 * Runs one shared HTTP server that serves the emulator page and the printer, cash drawer and
 * conveyor belt endpoints. The first init call creates the server, lets each device register its
 * paths on it, installs a thread pool and starts it; later calls return the same object until
 * close stops it. The device getters return null until init has run.
 */
package com.alvebex.peripheral.javapos.emulator;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EmulatorServer implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(EmulatorServer.class);
  private static final long DEFAULT_POLL_TIMEOUT_SECONDS = 20;
  private static final int DEFAULT_PORT = 9999;

  /**
   * Shared instance on port 9999 with a 20 second long-poll timeout.
   */
  static final EmulatorServer INSTANCE =
      new EmulatorServer(DEFAULT_PORT, DEFAULT_POLL_TIMEOUT_SECONDS);

  private final int port;
  private final long pollTimeoutSeconds;
  private HttpServer httpServer;

  private HttpPrinter printer;

  private HttpCashDrawer cashDrawer;

  private HttpConveyorBelt conveyorBelt;

  EmulatorServer(int port, long pollTimeoutSeconds) {
    this.port = port;
    this.pollTimeoutSeconds = pollTimeoutSeconds;
  }

  /**
   * Synchronized so concurrent first callers build only one server; after close the next call
   * builds a new server and new device objects.
   */
  synchronized EmulatorServer init() throws IOException {
    if (this.httpServer == null) {
      this.httpServer = HttpServer.create(new InetSocketAddress(port), 0);

      this.httpServer.createContext("/emulator", new EmulatorPageHandler());
      this.printer = new HttpPrinter(httpServer, pollTimeoutSeconds);
      this.cashDrawer = new HttpCashDrawer(httpServer, pollTimeoutSeconds);
      this.conveyorBelt = new HttpConveyorBelt(httpServer, pollTimeoutSeconds);
      // Long-poll handlers block for up to pollTimeoutSeconds, so a cached pool lets many requests
      // wait at once.
      this.httpServer.setExecutor(
          Executors.newCachedThreadPool(
              new ThreadFactoryBuilder().setNameFormat("emulator-http-%d").build()));
      this.httpServer.start();
      LOG.warn(
          "\ud83d\udce3 Emulator available at http://localhost:{}/emulator", this.getServerPort());
    }
    return this;
  }

  public Emulator.Printer getPrinter() {
    return printer;
  }

  public Emulator.CashDrawer getCashDrawer() {
    return cashDrawer;
  }

  public Emulator.ConveyorBelt getConveyorBelt() {
    return conveyorBelt;
  }

  /**
   * Stops the belt and drawer worker threads, then stops the server at once; clearing the field
   * lets init start over.
   */
  @Override
  public void close() throws IOException {
    if (conveyorBelt != null) {
      conveyorBelt.close();
    }
    if (cashDrawer != null) {
      cashDrawer.close();
    }
    if (httpServer != null) {
      httpServer.stop(0);
      httpServer = null;
    }
  }

  int getServerPort() {
    return httpServer.getAddress().getPort();
  }

  private static class EmulatorPageHandler extends HtmlHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
      // A missing /emulator.html on the classpath fails with NullPointerException instead of
      // serving a page.
      try (var is =
          new BufferedInputStream(
              Objects.requireNonNull(
                  EmulatorServer.class.getResourceAsStream("/emulator.html")))) {

        send(exchange, is.readAllBytes());
      }
    }
  }
}
