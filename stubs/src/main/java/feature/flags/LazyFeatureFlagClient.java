/*
 * Stand-in for the maker's feature-flag library (not available here): builds the real client on
 * first use.
 */
package feature.flags;

import java.util.function.Supplier;

public final class LazyFeatureFlagClient implements FeatureFlagClient {
  private final Supplier<FeatureFlagClient> factory;
  private volatile FeatureFlagClient client;

  public LazyFeatureFlagClient(Supplier<FeatureFlagClient> factory) {
    this.factory = factory;
  }

  @Override
  public Object getValue(String key) {
    FeatureFlagClient built = client;
    if (built == null) {
      synchronized (this) {
        if (client == null) {
          client = factory.get();
        }
        built = client;
      }
    }
    return built.getValue(key);
  }
}
