/*
 * Stand-in for the maker's client library (not available here): after three failures in a row,
 * calls fail at once for 30 seconds instead of waiting on a service that is down.
 */
package com.alvebex.client.base;

import java.io.IOException;

public final class ClientCircuitBreaker {
  private static final int FAILURES_TO_OPEN = 3;
  private static final long OPEN_MILLIS = 30_000;
  private static int failures;
  private static long openUntil;

  private ClientCircuitBreaker() {}

  /** A call that may fail with IOException. */
  @FunctionalInterface
  public interface Call<T> {
    T call() throws IOException;
  }

  public static <T> T circuitBreak(Call<T> call) throws IOException {
    synchronized (ClientCircuitBreaker.class) {
      if (System.currentTimeMillis() < openUntil) {
        throw new IOException("Circuit open after " + FAILURES_TO_OPEN + " failures");
      }
    }
    try {
      T result = call.call();
      synchronized (ClientCircuitBreaker.class) {
        failures = 0;
      }
      return result;
    } catch (IOException e) {
      synchronized (ClientCircuitBreaker.class) {
        if (++failures >= FAILURES_TO_OPEN) {
          openUntil = System.currentTimeMillis() + OPEN_MILLIS;
          failures = 0;
        }
      }
      throw e;
    }
  }
}
