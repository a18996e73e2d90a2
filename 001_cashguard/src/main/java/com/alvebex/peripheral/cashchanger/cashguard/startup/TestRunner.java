/*
 * When the TEST_RUN environment variable is exactly "1", schedules a completion action
 * DELAY_SECONDS units later. By default that action exits the process with status 0. The
 * environment source, completion action and time unit are package-private static fields, so code
 * in this package can replace them.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TestRunner {

  private static final Logger LOG = LoggerFactory.getLogger(TestRunner.class);
  private static final long DELAY_SECONDS = 10;

  static final Runnable DEFAULT_COMPLETION = () -> System.exit(0);

  static Supplier<Map<String, String>> envSupplier = System::getenv;
  static Runnable completion = DEFAULT_COMPLETION;
  static TimeUnit delayTimeUnit = TimeUnit.SECONDS;

  private TestRunner() {}

  static void runIfEnabled() {
    if ("1".equals(envSupplier.get().get("TEST_RUN"))) {
      run();
    }
  }

  private static void run() {
    // Closing the executor at the end of the try block waits for scheduled tasks to finish, so
    // run() blocks until the completion has run. With the defaults that is about 10 seconds.
    try (ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor()) {
      ex.schedule(
          () -> {
            LOG.info("Test run completed after {}s", DELAY_SECONDS);
            completion.run();
          },
          DELAY_SECONDS,
          delayTimeUnit);
    }
  }
}
