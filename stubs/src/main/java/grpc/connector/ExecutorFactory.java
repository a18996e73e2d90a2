/*
 * Stand-in for the maker's gRPC connector library (not available here): named executors.
 */
package grpc.connector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorFactory {

  private ExecutorFactory() {}

  /** One daemon platform thread named after the caller, running tasks in order. */
  public static ExecutorService singleThreadExecutor(String name) {
    return Executors.newSingleThreadExecutor(Thread.ofPlatform().name(name).daemon().factory());
  }
}
