/*
 * A string feature flag that holds a log level name under a fixed key and defaults to DEBUG. The
 * no-argument constructor uses the shared application client.
 */
package com.alvebex.peripheral.cashchanger.cashguard.flags;

import ch.qos.logback.classic.Level;

import feature.flags.AbstractFeatureFlag;
import feature.flags.FeatureFlagClient;

public class LogLevelFeatureFlag extends AbstractFeatureFlag<String> {

  public LogLevelFeatureFlag() {
    this(FeatureFlagApplicationClient.getClient());
  }

  LogLevelFeatureFlag(FeatureFlagClient client) {
    super(client);
  }

  @Override
  public String getKey() {
    return "configure.payment-client-cashguard-log-level";
  }

  @Override
  public String getDefaultValue() {
    return Level.DEBUG.toString();
  }
}
