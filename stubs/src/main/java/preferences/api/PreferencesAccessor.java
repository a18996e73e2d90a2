/*
 * Stand-in for the maker's preferences library (not available here): a setting is read from the
 * environment, then from the system properties, then the caller's default.
 */
package preferences.api;

public final class PreferencesAccessor {
  private static final PreferencesAccessor INSTANCE = new PreferencesAccessor();

  private PreferencesAccessor() {}

  public static PreferencesAccessor preferences() {
    return INSTANCE;
  }

  private static String read(String key) {
    String value = System.getenv(key);
    return value != null ? value : System.getProperty(key);
  }

  public int getInt(String key, int defaultValue) {
    String value = read(key);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = read(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
