/*
 * Loads the cash drawer's logical name and claim timeout from configuration. Each setting is
 * looked up first in the environment, then in system properties, then in a built-in default.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.EnvConfig;

import java.util.Map;
import java.util.function.Supplier;

public record CashDrawerConfig(String logicalName, int claimTimeout) {

  static Supplier<Map<String, String>> envSupplier = System::getenv;

  enum Config implements EnvConfig {
    DRAWER_LOGICAL_NAME("drawer.logicalName", "CashDrawer"),
    DRAWER_CLAIM_TIMEOUT("drawer.claimTimeout", "5000");

    private final String propertyName;
    private final String defaultValue;

    Config(String propertyName, String defaultValue) {
      this.propertyName = propertyName;
      this.defaultValue = defaultValue;
    }

    @Override
    public String read() {
      // Example: a DRAWER_CLAIM_TIMEOUT environment variable wins, then the drawer.claimTimeout
      // property, then "5000". readInt parses the result and throws NumberFormatException on
      // non-numeric text.
      return envSupplier.get().getOrDefault(name(), System.getProperty(propertyName, defaultValue));
    }
  }

  public static CashDrawerConfig load() {
    return new CashDrawerConfig(Config.DRAWER_LOGICAL_NAME.read(), Config.DRAWER_CLAIM_TIMEOUT.readInt());
  }
}
