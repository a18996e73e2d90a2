/*
 * Holds one shared, lazily built feature flag client for the application. Flag context comes from
 * the FEATURE_FLAG_CONTEXT scoped value when the caller has bound it, and from Context.SYSTEM
 * otherwise. In developer mode the client reads the bundled feature-flags.yaml file. Otherwise it
 * is built online, and if that throws, an offline client is used instead.
 */
package com.alvebex.peripheral.cashchanger.cashguard.flags;

import com.alvebex.peripheral.cashchanger.cashguard.application.DevMode;

import feature.flags.FeatureFlagClient;
import feature.flags.FeatureFlagClientFactory;
import feature.flags.LazyFeatureFlagClient;
import feature.flags.context.Context;
import feature.flags.context.ContextFactory;

import java.lang.invoke.MethodHandles;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureFlagApplicationClient {

  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public static final ScopedValue<Context> FEATURE_FLAG_CONTEXT = ScopedValue.newInstance();
  /**
   * A supplier rather than a fixed value, so the scoped value is read each time the supplier is
   * called, not once when the client is built.
   */
  private static final Supplier<Context> CLIENT_CONTEXT =
      () -> FEATURE_FLAG_CONTEXT.orElse(Context.SYSTEM);

  /**
   * LazyFeatureFlagClient receives the factory method rather than a built client.
   */
  private static final FeatureFlagClient FEATURE_FLAG_CLIENT =
      new LazyFeatureFlagClient(FeatureFlagApplicationClient::createFeatureFlagClient);

  private FeatureFlagApplicationClient() {}

  public static FeatureFlagClient getClient() {
    return FEATURE_FLAG_CLIENT;
  }

  static FeatureFlagClient createFeatureFlagClient() {
    var contextFactory = new ContextFactory(CLIENT_CONTEXT);

    if (DevMode.isDevMode()) {
      return FeatureFlagClientFactory.buildOfflineFileBasedClient(
          contextFactory, "/feature-flags.yaml");
    }
    try {
      return FeatureFlagClientFactory.buildOnlineClient(contextFactory);
    } catch (Exception e) {
      // Any exception from the online build leads to the fallback, and the warning keeps its
      // cause.
      LOG.warn("Falling back to offline client", e);
      return FeatureFlagClientFactory.buildOfflineClient(contextFactory);
    }
  }
}
