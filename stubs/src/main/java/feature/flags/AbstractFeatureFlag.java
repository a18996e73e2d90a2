/*
 * Stand-in for the maker's feature-flag library (not available here): one flag with its key and
 * default.
 */
package feature.flags;

public abstract class AbstractFeatureFlag<T> {
  private final FeatureFlagClient client;

  protected AbstractFeatureFlag(FeatureFlagClient client) {
    this.client = client;
  }

  public abstract String getKey();

  public abstract T getDefaultValue();

  /** The client's value, as the default's type; the default when the client has none. */
  @SuppressWarnings("unchecked")
  public T getValue() {
    Object value = client.getValue(getKey());
    if (value == null) {
      return getDefaultValue();
    }
    return getDefaultValue() instanceof String ? (T) value.toString() : (T) value;
  }
}
