/*
 * Starts an emulator server and records which thread delivers the drawer's status callback after
 * an open. It then closes the server and requires that thread to end within five seconds.
 */
package com.alvebex.peripheral.javapos.emulator;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Closing the emulator server stops the threads its devices started. */
class EmulatorServerTest {

  @Test
  void closeStopsTheDrawersWorker() throws Exception {
    var server = new EmulatorServer(0, 1).init();
    var worker = new CompletableFuture<Thread>();
    server.getCashDrawer().setStatusHandler(state -> worker.complete(Thread.currentThread()));
    server.getCashDrawer().openDrawer();
    var thread = worker.get(5, TimeUnit.SECONDS);

    server.close();
    thread.join(5000);
    assertFalse(thread.isAlive());
  }
}
