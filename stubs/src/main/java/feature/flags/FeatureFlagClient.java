/*
 * Stand-in for the maker's feature-flag library (not available here): looks flag values up.
 */
package feature.flags;

public interface FeatureFlagClient {

  /**
   * The flag's value in the current context.
   *
   * @param key the flag
   * @return its value, or null when the client has none
   */
  Object getValue(String key);
}
