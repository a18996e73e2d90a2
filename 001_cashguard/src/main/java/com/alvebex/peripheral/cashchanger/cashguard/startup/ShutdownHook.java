/*
 * Builds a thread named app-shutdown-hook that closes the given resources in argument order. When
 * a resource throws, it is logged and skipped so the rest still get closed.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShutdownHook {
  private static final Logger LOG = LoggerFactory.getLogger(ShutdownHook.class);

  private ShutdownHook() {}

  public static Thread shutdownHook(Closeable... closeable) {
    return new Thread(
        () -> {
          for (Closeable c : closeable) {
            try {
              c.close();
            } catch (Exception e) {
              LOG.error("Caught exception on shutdown from [{}]", c, e);
            }
          }
        },
        "app-shutdown-hook");
  }
}
