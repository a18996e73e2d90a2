/*
 * Tails .log files in a configured directory on a virtual thread and copies each new line into
 * this application's log. startMonitoring submits the loop to a new executor and returns its
 * Future. monitorLogs watches the directory for modify events and keeps a read offset per file in
 * a map, so each event reads only what was written since the last read. Settings come from
 * environment variables first, then system properties.
 */
package com.alvebex.peripheral.cashchanger.cashguard.log;

import com.alvebex.peripheral.cashchanger.cashguard.application.ExecutorServiceFactory;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DllLogInterceptor {

  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private DllLogInterceptor() {}

  public static Future<Object> startMonitoring() {
    ExecutorService executor = ExecutorServiceFactory.virtualThreadExecutor("ThirdPartyLogs");
    return executor.submit(
        () -> {
          try {
            monitorLogs();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore interrupt status
            LOG.warn("Log monitoring interrupted: {}", e.getMessage());
            // On interrupt a new executor and loop are started, and the returned Future tracks
            // only the first run. The new loop has an empty offset map, so each file is read again
            // from its start.
            startMonitoring(); // Restart monitoring
          } catch (Exception e) {
            LOG.error("Error in third party log monitoring: {}", e.getMessage());
          }
          return null;
        });
  }

  /** Tails the .log files in the third party log directory and forwards new lines to our log. */
  private static void monitorLogs() throws IOException, InterruptedException {
    // The environment variable wins when set; monitoring runs only if the chosen value parses as
    // true, case-insensitively.
    boolean isCGLogsEnabled =
        Boolean.parseBoolean(
            Optional.ofNullable(System.getenv("CGLOGS_ENABLED"))
                .orElse(System.getProperty("CGLOGS_ENABLED", String.valueOf(true))));

    if (!isCGLogsEnabled) {
      return;
    }
    String logDirEnv =
        Optional.ofNullable(System.getenv("CGLOGS")).orElse(System.getProperty("CGLOGS", "C:\\Temp"));
    Path logDir = Paths.get(logDirEnv);
    WatchService watchService = FileSystems.getDefault().newWatchService();
    // Only modify events are watched, so a file is first read when it changes; its offset starts
    // at 0, so that first read includes its earlier lines.
    logDir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
    Map<Path, Long> filePositions = new HashMap<>();

    while (!Thread.currentThread().isInterrupted()) {
      // take blocks until the key is signalled, and an interrupt while waiting throws
      // InterruptedException, which ends the loop.
      WatchKey key = watchService.take();
      for (WatchEvent<?> event : key.pollEvents()) {
        Path changed = (Path) event.context();
        if (changed.toString().endsWith(".log")) {
          Path logFile = logDir.resolve(changed);
          long pos = filePositions.getOrDefault(logFile, 0L);

          try (RandomAccessFile raf = new RandomAccessFile(logFile.toFile(), "r")) {
            // A file cut below the offset, e.g. by rotation, is read again from its start.
            raf.seek(pos > raf.length() ? 0 : pos);
            String line;
            // readLine maps each byte to one char and also returns a last line that has no line
            // ending.
            while ((line = raf.readLine()) != null) {
              LOG.info("Strongpoint Log: {}: {}", logFile, line);
            }
            // Example: reading 120 bytes from offset 0 stores 120, so the next event seeks to 120
            // and reads only the appended bytes.
            filePositions.put(logFile, raf.getFilePointer());
          }
        }
      }
      // Resetting the key re-arms it; without this no further events would arrive for the
      // directory.
      key.reset();
    }

    watchService.close();
  }
}
