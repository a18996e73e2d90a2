/*
 * Unchecked exception that wraps a message together with the underlying cause.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions;

public class GrpcServerException extends RuntimeException {
  public GrpcServerException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
