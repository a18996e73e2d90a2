/*
 * Turns a bidirectional gRPC stream into request and reply for tests by pairing an outbound
 * observer with a blocking queue. Either accept or open must run before send, since both set the
 * observer that send writes to. Replies are read in arrival order, so ask assumes that each input
 * produces exactly one message.
 */
package com.alvebex.peripheral.javapos;

import io.grpc.stub.StreamObserver;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host side of one connector stream in tests: keeps what the connector sends and lets a test
 * send it inputs.
 *
 * @param <I> what the host sends
 * @param <O> what the connector sends
 */
public final class TestHost<I, O> {
  private final BlockingQueue<O> received = new LinkedBlockingQueue<>();
  private final StreamObserver<O> fromConnector =
      new StreamObserver<>() {
        @Override
        public void onNext(O value) {
          received.add(value);
        }

        // Errors and completion are ignored, so a broken stream shows up only as next returning
        // null.
        @Override
        public void onError(Throwable t) {}

        @Override
        public void onCompleted() {}
      };
  /**
   * Set on a gRPC thread by accept and read by the test thread in send, hence volatile; it stays
   * null until accept or open runs.
   */
  private volatile StreamObserver<I> toConnector;

  /** Called by the fake service when the connector opens its stream. */
  public StreamObserver<O> accept(StreamObserver<I> out) {
    toConnector = out;
    return fromConnector;
  }

  /** Opens the stream from this side, as a client of the connector. */
  public void open(Function<StreamObserver<O>, StreamObserver<I>> stub) {
    toConnector = stub.apply(fromConnector);
  }

  /** The next message from the connector, or null after 10 s. */
  public O next() throws InterruptedException {
    return received.poll(10, TimeUnit.SECONDS);
  }

  /** Sends the input and returns the connector's next message. */
  public O ask(I input) throws InterruptedException {
    send(input);
    return next();
  }

  /**
   * Synchronized because a gRPC StreamObserver must not receive onNext from several threads at
   * once.
   */
  public synchronized void send(I input) {
    toConnector.onNext(input);
  }
}
