package com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine;

/** Sub-states of the OPEN state, representing different operational modes. */
public enum OpenSubState {
  /**
   * Meaningful only while the main state is OPEN.
   */
  OPEN_TO_RECEIVED_MONEY, // Pay-in is enabled
  CLOSED_TO_RECEIVED_MONEY // Pay-in is disabled
}
