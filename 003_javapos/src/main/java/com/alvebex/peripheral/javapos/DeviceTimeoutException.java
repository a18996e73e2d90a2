package com.alvebex.peripheral.javapos;

/** DeviceTimeout exception. */
public class DeviceTimeoutException extends Exception {
  /**
   * Create instance.
   *
   * @param message message.
   * @param cause cause.
   */
  public DeviceTimeoutException(String message, Throwable cause) {
    // Also wraps interruption and any other handler failure, not only timeouts.
    super(message, cause);
  }
}
