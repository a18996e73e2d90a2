/*
 * Stand-in for the maker's feature-flag library (not available here): the file-based client reads
 * a YAML map of flag values from the classpath; there is no flag service here.
 */
package feature.flags;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import feature.flags.context.ContextFactory;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public final class FeatureFlagClientFactory {

  private FeatureFlagClientFactory() {}

  public static FeatureFlagClient buildOfflineFileBasedClient(
      ContextFactory contextFactory, String resource) {
    try (var in = FeatureFlagClientFactory.class.getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalArgumentException("No feature flag file " + resource);
      }
      Map<String, Object> values =
          new ObjectMapper(new YAMLFactory()).readValue(in, new TypeReference<>() {});
      return values::get;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static FeatureFlagClient buildOnlineClient(ContextFactory contextFactory) {
    throw new IllegalStateException("No feature flag service is reachable");
  }

  /** Every flag keeps its default. */
  public static FeatureFlagClient buildOfflineClient(ContextFactory contextFactory) {
    return key -> null;
  }
}
