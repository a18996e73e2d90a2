/*
 * Lists the outcomes a cash changer request can report and tells which of them end the request, so
 * a caller knows whether it must ask again.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message;

/** The outcome of a request to the cash changer. */
public enum ResultCode {
  OK,
  ERROR,
  IN_PROGRESS,
  BUSY,
  DECLINED,
  INSERT_CASH,
  UNEXPECTED_LOGIN;

  /**
   * Whether the result is the last word on a request; only IN_PROGRESS is followed by another.
   *
   * @return false for IN_PROGRESS
   */
  public boolean isFinal() {
    return this != IN_PROGRESS;
  }
}
