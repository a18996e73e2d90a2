/*
 * Emulates a conveyor belt that Java callers set moving and the browser page stops. Both
 * moveForward and the stop endpoint go through updateState, which applies each change on a single
 * worker thread, notifies the status handler and queues the change. The page long-polls the move
 * path to learn each change as JSON, one state per request.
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

public class HttpConveyorBelt implements Emulator.ConveyorBelt, Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(HttpConveyorBelt.class);

  private final AtomicBoolean connected = new AtomicBoolean(true);
  private final long pollTimeoutSeconds;
  private final ExecutorService executor;
  private Consumer<Emulator.ConveyorBelt.ConveyorBeltState> statusHandler;

  /**
   * Starts IDLE, so isIdle is true until the first moveForward has been applied.
   */
  private final AtomicReference<ConveyorBeltState> currentState =
      new AtomicReference<>(ConveyorBeltState.IDLE);
  private final BlockingQueue<Emulator.ConveyorBelt.ConveyorBeltState> outgoingStateChanges =
      new LinkedBlockingQueue<>();

  HttpConveyorBelt(HttpServer httpServer, long pollTimeoutSeconds) {
    this.pollTimeoutSeconds = pollTimeoutSeconds;
    httpServer.createContext("/emulator/belt/connected", new UpdateStateHandler(connected::set));
    httpServer.createContext("/emulator/belt/stop", new ActionHandler(this::stop));
    // long-polled by the emulator page for belt state changes
    httpServer.createContext("/emulator/belt/move", new MoveForwardHandler());
    executor =
        Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("conveyor-belt-%d").build());
  }

  /**
   * Runs on the single worker thread, so changes apply in call order and the handler is never
   * called concurrently; a state equal to the current one is dropped, so MOVE followed by MOVE
   * queues a single MOVE.
   */
  private void updateState(ConveyorBeltState state) {
    executor.execute(
        () -> {
          var oldState = currentState.getAndSet(state);
          if (oldState != state) {
            if (statusHandler != null) {
              statusHandler.accept(state);
            }
            LOG.debug("Belt state update: {}", state);
            outgoingStateChanges.add(state);
          }
        });
  }

  @Override
  public boolean isConnected() {
    return connected.get();
  }

  @Override
  public void moveForward() {
    LOG.debug("Move forward belt");
    // Returns before the worker applies the change, so isIdle may still be true just afterwards.
    updateState(ConveyorBeltState.MOVE);
  }

  /**
   * Reached only through the stop endpoint; it is not part of the ConveyorBelt interface.
   */
  private void stop() {
    LOG.debug("Stop belt");
    updateState(ConveyorBeltState.IDLE);
  }

  @Override
  public boolean isIdle() {
    return currentState.get() == ConveyorBeltState.IDLE;
  }

  @Override
  public void setStatusHandler(Consumer<ConveyorBeltState> handler) {
    this.statusHandler = handler;
  }

  /**
   * Waits for queued updates to finish; after this the executor rejects any further updateState
   * work.
   */
  @Override
  public void close() throws IOException {
    executor.close();
  }

  /**
   * Runs the action and answers 204 at once; the state change it queued may still be pending when
   * the reply is sent.
   */
  private record ActionHandler(Runnable action) implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
      action.run();
      exchange.sendResponseHeaders(HtmlHandler.SUCCESS_NO_CONTENT, -1);
      exchange.close();
    }
  }

  private class MoveForwardHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
      // Waits up to pollTimeoutSeconds for a change: a queued MOVE becomes 200 with
      // {"state":"MOVE"}, while no change in time becomes 204.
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

    private ConveyorBeltState getNewState() {
      try {
        return outgoingStateChanges.poll(pollTimeoutSeconds, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set and answers 204, the same as for a timeout.
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }
}
