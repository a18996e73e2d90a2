/*
 * Guards a gRPC call at two points. A try covers starting the call through the rest of the handler
 * chain, and a forwarding listener covers the message and half-close callbacks. Both paths log the
 * full method name with the exception and close the call with INTERNAL and empty trailers. Only
 * code reached through next falls inside the first try, so the interceptor's position in the chain
 * decides what it protects.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catches uncaught exceptions thrown by the interceptor chain or by the service implementation
 * while handling a call, logs them and closes the call with an {@code io.grpc.Status} of
 * {@code INTERNAL}.
 */
public class UncaughtExceptionInterceptor implements ServerInterceptor {
  /**
   * lookupClass() yields the enclosing class, so the logger is named after
   * UncaughtExceptionInterceptor.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  @Override
  public <T, U> ServerCall.Listener<T> interceptCall(
      ServerCall<T, U> call, Metadata headers, ServerCallHandler<T, U> next) {

    try {
      ServerCall.Listener<T> delegate = next.startCall(call, headers);
      return new ExceptionListener<>(call, delegate);
    } catch (Exception e) {
      LOG.error(
          "Uncaught exception in gRPC interceptors for [{}]",
          call.getMethodDescriptor().getFullMethodName(),
          e);
      call.close(
          Status.INTERNAL.withDescription("Uncaught exception in gRPC interceptors"),
          new Metadata());
      // The call is already closed here, so an empty listener simply ignores any further client
      // events instead of handing them to a handler that never started.
      return new ServerCall.Listener<>() {};
    }
  }

  private static class ExceptionListener<T, U>
      extends ForwardingServerCallListener.SimpleForwardingServerCallListener<T> {
    private final ServerCall<T, U> call;

    public ExceptionListener(ServerCall<T, U> call, ServerCall.Listener<T> delegate) {
      super(delegate);
      this.call = call;
    }

    /**
     * Only onMessage and onHalfClose are wrapped. Exceptions from onCancel, onComplete or onReady
     * pass through unchanged.
     */
    @Override
    public void onMessage(T message) {
      try {
        super.onMessage(message);
      } catch (Exception e) {
        closeWithException(e);
      }
    }

    @Override
    public void onHalfClose() {
      try {
        super.onHalfClose();
      } catch (Exception e) {
        closeWithException(e);
      }
    }

    /**
     * The exception is logged and swallowed here, not rethrown to the transport.
     */
    private void closeWithException(Exception e) {
      LOG.error(
          "Uncaught exception in gRPC implementation of [{}]",
          call.getMethodDescriptor().getFullMethodName(),
          e);
      call.close(Status.INTERNAL.withDescription("Uncaught exception in gRPC implementation"), new Metadata());
    }
  }
}
