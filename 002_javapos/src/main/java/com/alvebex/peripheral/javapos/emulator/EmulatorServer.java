/*
 * Lazily starts one HTTP server shared by the printer and cash drawer emulators. INSTANCE uses
 * port 9999 and a 20-second poll timeout. init is synchronized and builds the server only on its
 * first call: it registers the /emulator page, passes the server to HttpPrinter and
 * HttpCashDrawer, and then starts it. Later init calls return the same instance unchanged, and
 * getPrinter and getCashDrawer return null until init has run.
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

/*
 * Holds a singleton instance of the emulator server for the printer and cash drawer emulators.
 * A web browser can open up http://localhost:9999/emulator to see the emulator page.
 *
 */
class EmulatorServer implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(EmulatorServer.class);

  private static final long DEFAULT_POLL_TIMEOUT_SECONDS = 20L;
  private static final int DEFAULT_PORT = 9999;
  static final EmulatorServer INSTANCE = new EmulatorServer(DEFAULT_PORT, DEFAULT_POLL_TIMEOUT_SECONDS);
  private final int port;

  private final long pollTimeoutSeconds;

  private HttpServer httpServer;

  private HttpPrinter printer;

  private HttpCashDrawer cashDrawer;

  EmulatorServer(int port, long pollTimeoutSeconds) {
    this.port = port;
    this.pollTimeoutSeconds = pollTimeoutSeconds;
  }

  synchronized EmulatorServer init() throws IOException {
    // This null check makes init idempotent. Without it a second call would try to bind the same
    // port again.
    if (httpServer == null) {
      httpServer = HttpServer.create(new InetSocketAddress(port), 0);
      httpServer.createContext("/emulator", new EmulatorPageHandler());

      printer = new HttpPrinter(httpServer, pollTimeoutSeconds);
      cashDrawer = new HttpCashDrawer(httpServer, pollTimeoutSeconds);

      // The executor must be set before start. A cached pool creates threads on demand, named
      // emulator-http-0, emulator-http-1 and so on.
      httpServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactoryBuilder()
          .setNameFormat("emulator-http-%d").build()));
      httpServer.start();

      // The port is read from the bound address rather than the field. With port 0 this reports
      // the port the system actually chose.
      LOG.warn("\uD83D\uDCE3 Emulator available at http://localhost:{}/emulator",
          getServerPort());
    }
    return this;
  }

  public Emulator.Printer getPrinter() {
    return printer;
  }

  public Emulator.CashDrawer getCashDrawer() {
    return cashDrawer;
  }

  @Override
  public void close() throws IOException {
    // A delay of 0 stops the server without waiting for exchanges that are still running.
    httpServer.stop(0);
  }

  int getServerPort() {
    return httpServer.getAddress().getPort();
  }

  private static class EmulatorPageHandler extends HtmlHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      // The page is read from the classpath root. If emulator.html is missing, requireNonNull
      // throws a NullPointerException instead of sending an empty page.
      try (var is =
          new BufferedInputStream(
              Objects.requireNonNull(EmulatorServer.class.getResourceAsStream("/emulator.html")))) {
        send(exchange, is.readAllBytes());
      }
    }
  }
}
