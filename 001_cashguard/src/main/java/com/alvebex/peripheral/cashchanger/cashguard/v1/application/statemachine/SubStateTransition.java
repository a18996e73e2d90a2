package com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine;

/** Represents a state transition for sub-states. */
public class SubStateTransition {
  /**
   * Target sub-state, applied only while the main state is OPEN.
   */
  final OpenSubState toState;

  SubStateTransition(OpenSubState toState) {
    this.toState = toState;
  }
}
