/*
 * Holds an exclusive OS file lock for the life of the process so that a second connector process
 * fails at startup. The lock lives in a static field, and repeat calls in the same process return
 * at once.
 */
package com.alvebex.peripheral.javapos.startup;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Makes sure only one connector process runs on this machine. */
public final class SingletonProcess {

  /**
   * Only processes that resolve java.io.tmpdir to the same directory compete for this file.
   */
  private static final Path LOCK_FILE =
      Path.of(System.getProperty("java.io.tmpdir"), "javapos-connector.lock");

  /** Held for the life of the process; the lock goes with it. */
  private static FileLock lock;

  private SingletonProcess() {}

  /**
   * Takes the lock file, or refuses to go on when another instance holds it.
   *
   * @throws IllegalStateException if another instance is running
   */
  public static synchronized void enforce() {
    // A second tryLock from this same JVM would throw OverlappingFileLockException rather than
    // succeed, so a held lock ends the call.
    if (lock != null) {
      return;
    }
    try {
      FileChannel channel =
          FileChannel.open(LOCK_FILE, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      // tryLock returns null when another process holds the lock; the channel stays open on
      // success, since closing it would release the lock.
      lock = channel.tryLock();
      if (lock == null) {
        // The failed attempt's channel is closed so no handle is left behind.
        channel.close();
        throw new IllegalStateException(
            "Another instance is already running (lock held on " + LOCK_FILE + ").");
      }
    } catch (IOException e) {
      // I/O failures are rethrown unchecked, so a caller handles a lock it cannot take the same
      // way as a lock that is already held.
      throw new IllegalStateException("Could not take the lock on " + LOCK_FILE + ".", e);
    }
  }
}
