package com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine;

/** Represents a state transition for main states. */
public class StateTransition {
  final MainState toState;
  /**
   * Null leaves the current sub-state unchanged when the transition is applied.
   */
  final OpenSubState toSubState; // Only relevant when toState is OPEN

  StateTransition(MainState toState, OpenSubState toSubState) {
    this.toState = toState;
    this.toSubState = toSubState;
  }
}
