package com.alvebex.peripheral.javapos;

import java.io.Serial;

/** Runtime exception that is thrown when device communication fails. */
public class PeripheralException extends RuntimeException {

  /**
   * Unchecked, so service methods can turn JposException into a failure without declaring it.
   */
  @Serial private static final long serialVersionUID = 1L;

  /**
   * Construct peripheral exception.
   *
   * @param message exception message.
   */
  public PeripheralException(String message) {
    super(message);
  }

  /**
   * Construct peripheral exception.
   *
   * @param cause cause.
   */
  public PeripheralException(Throwable cause) {
    // The message becomes the cause's toString(), as Throwable does.
    super(cause);
  }

  /**
   * Construct peripheral exception.
   *
   * @param message exception message.
   * @param cause exception cause.
   */
  public PeripheralException(String message, Throwable cause) {
    super(message, cause);
  }
}
