/*
 * A Runnable shutdown step whose name defaults to its simple class name.
 */
package com.alvebex.peripheral.cashchanger.cashguard.application;

public interface ShutdownProcedure extends Runnable {
  default String name() {
    return getClass().getSimpleName();
  }
}
