package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n;

import java.util.Locale;

/**
 * Looks up translated texts by key. The overloads without a locale use Locale.ENGLISH. Format
 * arguments fill placeholders by position: {0} takes the first argument and {1} the second. Java
 * picks the non-varargs overload first, so getTranslation(key, someLocale) always means the locale
 * form. A single Locale passed as the only extra argument is never used as a format argument.
 */
public interface TranslationService {

  /**
   * Retrieves the translation for a given key based on the provided locale.
   *
   * @param key the key for which the translation is required
   * @param locale the locale for which the translation is required
   * @return the translated string corresponding to the key and locale
   */
  String getTranslation(String key, Locale locale);

  /**
   * Retrieves the translation for a given key based on the provided locale.
   * Optional arguments can be passed to format the message.
   *
   * <pre>
   * A simple usage example for this method:
   *  var myTranslation = translationService.getTranslation(key, locale, "hello", 12345);
   *
   * for this translation:
   * welcome = Welcome to my {0} application!
   *
   * and a placeholder argument {1}
   * The value {1} is filled with my value.
   *
   * will return:
   * "Welcome to my hello application! The value 12345 is filled with my value."
   * </pre>
   *
   *
   * @param key the key for which the translation is required
   * @param locale the locale for which the translation is required
   * @param arguments Optional arguments to format the message
   * @return the translated string corresponding to the key and locale
   */
  String getTranslation(String key, Locale locale, Object... arguments);

  /**
   * Short hand method to retrieve the translation for a given key based on the default locale
   * (Locale.ENGLISH ).
   * @param key the key for which the translation is required
   * @return the translated string corresponding to the key and default locale
   *
   */
  String getTranslation(String key);

  /**
   * Short hand method to retrieve the translation for a given key based on the default locale
   *  (Locale.ENGLISH ). Optional arguments can be passed to format the message.
   *
   * <pre>
   * A simple usage example for this method:
   *  var myTranslation = translationService.getTranslation(key, "hello", 12345);
   *
   * for this translation:
   * welcome = Welcome to my {0} application!
   *
   * and a placeholder argument {1}
   * The value {1} is filled with my value.
   *
   * will return:
   * "Welcome to my hello application! The value 12345 is filled with my value."
   * </pre>
   *
   * @param key the key for which the translation is required
   * @param arguments Optional arguments to format the message
   * @return the translated string corresponding to the key and default locale
   */
  String getTranslation(String key, Object... arguments);
}
