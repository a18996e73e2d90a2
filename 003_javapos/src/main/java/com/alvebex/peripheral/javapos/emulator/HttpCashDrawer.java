/*
 * Emulates a cash drawer whose state is shared between Java callers and a browser page. Calls from
 * either side go through updateState, which applies changes one at a time on a single worker
 * thread, notifies the status handler and queues each real change. The page long-polls for those
 * changes and receives one state per request as JSON.
 */
package com.alvebex.peripheral.javapos.emulator;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCashDrawer implements Emulator.CashDrawer, Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(HttpCashDrawer.class);

  private final AtomicBoolean connected = new AtomicBoolean(true);
  private final long pollTimeoutSeconds;
  private final ExecutorService executor;
  private Consumer<Emulator.CashDrawer.CashDrawerState> statusHandler;

  /**
   * Starts CLOSED; only the worker thread in updateState writes it.
   */
  private final AtomicReference<CashDrawerState> currentState =
      new AtomicReference<>(CashDrawerState.CLOSED);
  /**
   * Unbounded; each queued change is taken by exactly one poll request.
   */
  private final BlockingQueue<Emulator.CashDrawer.CashDrawerState> outgoingStateChanges =
      new LinkedBlockingQueue<>();

  HttpCashDrawer(HttpServer httpServer, long pollTimeoutSeconds) {
    this.pollTimeoutSeconds = pollTimeoutSeconds;
    httpServer.createContext("/emulator/drawer/connected", new UpdateStateHandler(connected::set));
    httpServer.createContext("/emulator/drawer/is-opened", new UpdateStateHandler(this::updateState));
    // long-polled by the emulator page for drawer state changes
    httpServer.createContext("/emulator/drawer/open", new OpenDrawerHandler());
    executor =
        Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("drawer-emulator-%d").build());
  }

  /**
   * Work is handed to the single worker thread, so changes apply in call order and the handler
   * never runs on two threads at once; the method returns before the state changes.
   */
  private void updateState(Boolean opened) {
    executor.execute(
        () -> {
          // Null counts as closed, since Boolean.TRUE.equals(null) is false.
          var state = Boolean.TRUE.equals(opened) ? CashDrawerState.OPENED : CashDrawerState.CLOSED;
          var oldState = currentState.getAndSet(state);
          // A repeated state is dropped: opening twice queues OPENED once and calls the handler
          // once.
          if (oldState != state) {
            if (statusHandler != null) {
              statusHandler.accept(state);
            }
            LOG.debug("Drawer state update: {}", state);
            outgoingStateChanges.add(state);
          }
        });
  }

  @Override
  public boolean isCashDrawerConnected() {
    return connected.get();
  }

  @Override
  public void openDrawer() {
    LOG.debug("Open drawer");
    // Asynchronous, so getDrawerOpened called right afterwards may still return false.
    updateState(true);
  }

  @Override
  public boolean getDrawerOpened() {
    return currentState.get() == CashDrawerState.OPENED;
  }

  @Override
  public void setStatusHandler(Consumer<CashDrawerState> handler) {
    this.statusHandler = handler;
  }

  private class OpenDrawerHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
      // Blocks for up to pollTimeoutSeconds; for example, after openDrawer this answers
      // {"state":"OPENED"} with 200, while a timeout gives 204 with no body.
      var newState = getNewState();
      if (newState != null) {
        var content = "{\"state\":\"" + newState.name() + "\"}";
        var contentBytes = content.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json; utf-8");
        exchange.sendResponseHeaders(HtmlHandler.SUCCESS_OK, contentBytes.length);
        exchange.getResponseBody().write(contentBytes);
      } else {
        exchange.sendResponseHeaders(HtmlHandler.SUCCESS_NO_CONTENT, -1);
      }
      exchange.close();
    }

    private CashDrawerState getNewState() {
      try {
        return outgoingStateChanges.poll(pollTimeoutSeconds, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and answers 204, the same as for a timeout.
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  /**
   * Waits for queued state updates to finish before returning.
   */
  @Override
  public void close() throws IOException {
    executor.close();
  }
}
