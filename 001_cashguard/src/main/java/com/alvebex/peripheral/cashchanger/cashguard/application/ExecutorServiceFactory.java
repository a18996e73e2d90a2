/*
 * Builds executors that run on virtual threads named with a given prefix and a counter, either one
 * scheduled pool or one new thread per submitted task.
 */
package com.alvebex.peripheral.cashchanger.cashguard.application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class ExecutorServiceFactory {

  private ExecutorServiceFactory() {}

  public static ThreadFactory threadFactory(String threadNamePrefix) {
    // Threads are named prefix0, prefix1 and so on; each call makes a new factory, so every
    // executor numbers its threads from 0.
    return Thread.ofVirtual().name(threadNamePrefix, 0).factory();
  }

  public static ScheduledExecutorService scheduledVirtualExecutorService(String threadNamePrefix) {
    return Executors.newScheduledThreadPool(1, threadFactory(threadNamePrefix));
  }

  public static ExecutorService virtualThreadExecutor(String threadNamePrefix) {
    return Executors.newThreadPerTaskExecutor(threadFactory(threadNamePrefix));
  }
}
