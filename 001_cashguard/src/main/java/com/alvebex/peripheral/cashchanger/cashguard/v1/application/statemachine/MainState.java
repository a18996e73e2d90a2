package com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine;

/** Main states of the Cash Changer. */
public enum MainState {
  /**
   * ERROR has no transitions; only overrideStateMachine enters it.
   */
  CLOSED, // Initial state
  INITIALIZED, // After init()
  OPEN, // After login()
  ERROR // Error state
}
