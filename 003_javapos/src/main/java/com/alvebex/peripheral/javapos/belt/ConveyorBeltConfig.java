package com.alvebex.peripheral.javapos.belt;

import com.alvebex.peripheral.javapos.EnvConfig;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Conveyor belt configuration. Configuration data is read from environment variables, falling
 * back to Java system properties.
 *
 * @param logicalName the logical name of the service config.
 */
public record ConveyorBeltConfig(String logicalName) {
  private static final String DISABLED_CONVEYOR_BELT = "DisabledConveyorBelt";
  /**
   * Non-final and package-visible, so the environment source can be replaced within the package.
   */
  static Supplier<Map<String, String>> envSupplier = System::getenv;

  /**
   * Load conveyor belt configuration from environment variables. Values that are not set will
   * have the default value.
   *
   * @return the configuration for the service that is created.
   */
  public static ConveyorBeltConfig load() {
    return new ConveyorBeltConfig(Config.CONVEYOR_BELT_LOGICAL_NAME.read());
  }

  /**
   * Check if the belt is enabled.
   *
   * @return true if enabled.
   */
  public boolean isBeltEnabled() {
    // Exact, case-sensitive match, so any other spelling of the sentinel counts as enabled.
    return !this.logicalName.equals(DISABLED_CONVEYOR_BELT);
  }

  enum Config implements EnvConfig {
    CONVEYOR_BELT_LOGICAL_NAME("belt.logicalName", DISABLED_CONVEYOR_BELT);

    private final String propertyName;
    private final String defaultValue;

    Config(String propertyName, String defaultValue) {
      this.propertyName = propertyName;
      this.defaultValue = defaultValue;
    }

    @Override
    public String read() {
      // Lookup order is the env var CONVEYOR_BELT_LOGICAL_NAME, then the system property
      // belt.logicalName, then the disabled sentinel. The property is read even when the env var
      // is set.
      return envSupplier
          .get()
          .getOrDefault(name(), System.getProperty(propertyName, defaultValue));
    }
  }
}
