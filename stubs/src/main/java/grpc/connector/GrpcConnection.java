/*
 * Stand-in for the maker's gRPC connector library (not available here): keeps one bidirectional
 * stream open to the host, reconnecting with a back-off until closed.
 */
package grpc.connector;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bidirectional stream that opens itself after construction.
 *
 * @param <I> messages received from the host
 * @param <O> messages sent to the host
 */
public class GrpcConnection<I, O> implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(GrpcConnection.class);
  private static final long MAX_BACKOFF_MS = 10_000;
  private static final long FIRST_CONNECT_DELAY_MS = 200;

  private final String name;
  private final Function<StreamObserver<I>, StreamObserver<O>> opener;
  private final Runnable onConnected;
  private final Consumer<I> onMessage;
  private final ScheduledExecutorService scheduler;
  private StreamObserver<O> outbound;
  private Inbound current;
  private long backoffMs = 500;
  private boolean closed;

  public GrpcConnection(
      String name,
      ManagedChannel channel,
      Function<StreamObserver<I>, StreamObserver<O>> opener,
      Runnable onConnected,
      Consumer<I> onMessage) {
    this.name = name;
    this.opener = opener;
    this.onConnected = onConnected;
    this.onMessage = onMessage;
    this.scheduler =
        Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name(name + "-connect").daemon().factory());
    // The owner usually keeps this connection in a field that its connect callback uses; the first
    // connect waits a moment so that the owner's constructor has finished.
    scheduler.schedule(this::connect, FIRST_CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
  }

  private void connect() {
    Inbound opened;
    synchronized (this) {
      if (closed) {
        return;
      }
      LOG.info("[{}] opening stream", name);
      opened = new Inbound();
      current = opened;
      outbound = opener.apply(opened);
    }
    try {
      onConnected.run();
    } catch (RuntimeException e) {
      // e.g. the owner has not finished its constructor yet: drop this stream and connect again
      LOG.warn("[{}] connect callback failed", name, e);
      synchronized (this) {
        if (outbound != null && current == opened) {
          outbound.onError(e);
        }
      }
      reconnect(opened, e);
    }
  }

  private synchronized void reconnect(Inbound ended, Throwable cause) {
    if (ended != current || closed) {
      return;
    }
    outbound = null;
    current = null;
    LOG.warn("[{}] stream ended ({}), reconnecting in {} ms", name,
        cause == null ? "completed" : cause.getMessage(), backoffMs);
    scheduler.schedule(this::connect, backoffMs, TimeUnit.MILLISECONDS);
    backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
  }

  /** Sends one message on the current stream; dropped with a warning while disconnected. */
  public synchronized void send(O message) {
    if (outbound == null) {
      LOG.warn("[{}] not connected, message dropped", name);
      return;
    }
    outbound.onNext(message);
  }

  @Override
  public synchronized void close() {
    closed = true;
    if (outbound != null) {
      try {
        outbound.onCompleted();
      } catch (RuntimeException e) {
        LOG.debug("[{}] close: {}", name, e.getMessage());
      }
      outbound = null;
    }
    scheduler.shutdownNow();
  }

  private final class Inbound implements StreamObserver<I> {
    @Override
    public void onNext(I value) {
      synchronized (GrpcConnection.this) {
        backoffMs = 500;
      }
      try {
        onMessage.accept(value);
      } catch (RuntimeException e) {
        LOG.error("[{}] failed to handle message", name, e);
      }
    }

    @Override
    public void onError(Throwable t) {
      reconnect(this, t);
    }

    @Override
    public void onCompleted() {
      reconnect(this, null);
    }
  }
}
