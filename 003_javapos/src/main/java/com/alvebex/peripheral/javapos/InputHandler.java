package com.alvebex.peripheral.javapos;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.MDC;

/**
 * Abstract base class for devices connected over gRPC.
 *
 * @param <I> Class for input.
 * @param <O> Class for output.
 * @param <S> business logic service class for the device.
 */
public abstract class InputHandler<I, O, S extends PeripheralService> {
  private final ExecutorService executor;

  /**
   * Abstract base class for devices connected over gRPC.
   *
   * @param executor ExecutorService.
   * @throws NullPointerException if the argument is null.
   */
  protected InputHandler(ExecutorService executor) {
    this.executor = Objects.requireNonNull(executor);
  }

  /**
   * Handle the device input. No need to track time spent, it will be called with timeout directly.
   *
   * @param device JPOS device.
   * @param input input protobuf.
   * @return output protobuf.
   */
  public abstract O handle(S device, I input);

  /**
   * Handle input on the executor and wait no longer than the given timeout.
   *
   * @param s business logic service for the device.
   * @param message inbound message.
   * @param timeout timeout value.
   * @param unit timeout time unit.
   * @return protobuf response.
   */
  public final O handle(S s, I message, final long timeout, final TimeUnit unit) {
    // Copy the caller's MDC so log lines written on the executor thread carry the same request
    // keys.
    var context = MDC.getCopyOfContextMap();
    var result =
        CompletableFuture.supplyAsync(
            () -> {
              try {
                MDC.setContextMap(context);
                return handle(s, message);
              } finally {
                // Cleared so a reused executor thread does not carry this request's keys into its
                // next task.
                MDC.clear();
              }
            },
            executor);
    try {
      return result.get(timeout, unit);
    } catch (InterruptedException e) {
      // Restore the interrupt flag that get() consumed.
      Thread.currentThread().interrupt();
      return errorOutput(
          new DeviceTimeoutException("Interrupted while handling request.", e), message);
    } catch (TimeoutException e) {
      // For a CompletableFuture the true flag does not interrupt the task. The handler keeps
      // running and only the future is marked cancelled.
      result.cancel(true);
      return errorOutput(
          new DeviceTimeoutException("Timeout while waiting for JPOS service.", e), message);
    } catch (Exception e) {
      // ExecutionException from the handler lands here. Every failure becomes an errorOutput, so
      // callers get a response instead of an exception.
      return errorOutput(new DeviceTimeoutException("Failed to handle request.", e), message);
    }
  }

  /**
   * Create a protobuf response to an exception.
   *
   * @param exception exception wrapping the cause of the failure.
   * @param message inbound message.
   * @return protobuf output.
   */
  protected abstract O errorOutput(DeviceTimeoutException exception, I message);
}
