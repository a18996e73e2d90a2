package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Translation files are named like this:
 *  - translations.properties or translations_en.properties (for default and english)
 *  - translations_no.properties ( 2 letter ISO639-1 code for norwegian)
 *  - translations_en_UK.properties (for regional specification)
 *
 * Example of translation values:
 * info[en_UK] = INFO - {0}, {1}, {2}  # Region specific translation
 * info[en] = English INFO - {0}, {1}  # For English in general
 * info = INFO - {0},                  # Default to ROOT, if translations_ROOT.properties does not exist
 *
 * Other name conventions for bundles to separate languages or functions
 *  - translations_axis.properties
 *  - translations_cashguard.properties
 *  - translations_info.properties
 *
 * Usage:
 *  var translationService = new TranslationServiceImpl("translations_info");
 *  var translation = translationService.getTranslation("info.000015", locale, "info");
 *
 * If no argument is provided, do not use {} in text.
 *
 * </pre>
 */
public final class TranslationServiceImpl implements TranslationService {

  private static final Logger log =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public static final String DEFAULT_BUNDLE_NAME = "i18n.translations";

  private final String bundleName;
  /**
   * Bundles are cached per Locale.toString() and never evicted, and the maps are safe to share
   * across threads. If getBundle throws, nothing is stored, so a missing bundle is looked up again
   * on every call.
   */
  private final Map<String, ResourceBundle> bundleFullLocale = new ConcurrentHashMap<>();
  private final Map<String, ResourceBundle> bundleLanguage = new ConcurrentHashMap<>();
  private final Map<String, ResourceBundle> bundleDefault = new ConcurrentHashMap<>();

  public TranslationServiceImpl() {
    this.bundleName = DEFAULT_BUNDLE_NAME;
  }

  /**
   * Constructs a new instance with the specified bundle name.
   *
   * @param bundleName the name of the bundle to be used for resource loading.
   * @throws NullPointerException if {@code bundleName} is null.
   *     <p>Example of usage:
   *     <pre>{@code
   * var translationService = new TranslationServiceImpl("translations_axis");
   * }</pre>
   */
  public TranslationServiceImpl(String bundleName) {
    this.bundleName = Objects.requireNonNull(bundleName, "Bundle name must be present");
  }

  /**
   * Returns a localized string for the given key using the specified locale. If the key does not
   * exist for the specified locale, tries to get it for the locale without region If still not
   * found, tries to get it for the root locale If still not found, returns a message with the
   * key. If the key is not found in the resource bundle, returns a message with the key.
   *
   * @param key The key for finding the appropriate text
   * @param locale The locale for which the text should be fetched
   * @return The translated text for the given key and locale
   */
  @Override
  public String getTranslation(String key, Locale locale) {
    Objects.requireNonNull(locale, "Locale must be present");
    Objects.requireNonNull(key, "Key must be present");
    // An empty key would never match any entry, so it is rejected up front instead of falling
    // through all three lookups.
    if (key.isEmpty()) {
      throw new IllegalArgumentException("Key must not be empty");
    }

    try {
      // ResourceBundle.getBundle already chains parent bundles, and it may fall back to the JVM
      // default locale. A key missing from en_UK can therefore still resolve from en or the base
      // file at this step.
      var bundle =
          bundleFullLocale.computeIfAbsent(
              locale.toString(), localeKey -> ResourceBundle.getBundle(bundleName, locale));
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      // No translation for the full locale in this bundle
      try {
        // Drops the region and variant, for example en_UK becomes en.
        Locale languageOnlyLocale = Locale.of(locale.getLanguage());
        var bundle =
            bundleLanguage.computeIfAbsent(
                languageOnlyLocale.toString(),
                localeKey -> ResourceBundle.getBundle(bundleName, languageOnlyLocale));
        return bundle.getString(key);
      } catch (MissingResourceException ex) {
        // No translation for the language-only locale in this bundle
        // Root bundle is used
        try {
          // This map only ever holds the one root bundle.
          var defaultBundle =
              bundleDefault.computeIfAbsent(
                  Locale.ROOT.toString(),
                  localeKey -> ResourceBundle.getBundle(bundleName, Locale.ROOT));
          return defaultBundle.getString(key);
        } catch (MissingResourceException finalEx) {
          // No translation for root locale in this bundle
          String message =
              "Missing translation for key: " + key + " and locale: " + locale;
          log.error(message, finalEx);
          return message;
        }
      }
    }
  }

  @Override
  public String getTranslation(String key, Locale locale, Object... parameters) {
    var resourceString = getTranslation(key, locale);

    // With a null or empty argument array the raw text is returned unformatted, so braces and
    // apostrophes stay exactly as written.
    if (parameters == null || parameters.length <= 0) {
      return resourceString;
    }

    // MessageFormat treats single quotes as escapes, so "don't" comes out as "dont". Numbers are
    // formatted for the locale: 12345 under English becomes "12,345".
    var fmt = new MessageFormat(resourceString, locale);
    return fmt.format(parameters);
  }

  @Override
  public String getTranslation(String key) {
    return getTranslation(key, Locale.ENGLISH);
  }

  @Override
  public String getTranslation(String key, Object... parameters) {
    return getTranslation(key, Locale.ENGLISH, parameters);
  }
}
