package com.alvebex.peripheral.cashchanger.cashguard.application;

import preferences.api.PreferencesAccessor;

/** Check if we are in developer mode. */
public final class DevMode {

  private static final String DEV_MODE = "DEV_MODE";

  private static final boolean DEFAULT_DEV_MODE = false;

  private DevMode() {}

  /**
   * Check if developer mode is active.
   *
   * @return {@code true} if active
   */
  public static boolean isDevMode() {
    // Looked up again on every call; a missing DEV_MODE preference counts as false.
    return PreferencesAccessor.preferences().getBoolean(DEV_MODE, DEFAULT_DEV_MODE);
  }
}
