package com.quarevia.util;

import com.quarevia.installer.Settings;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads translated messages from the resource bundle
 */
public class Translater {
  static final Logger LOG = LogManager.getLogger(Translater.class.getName());
  
  /** Supported languages: code -> display name */
  public static final Map<String, String> SUPPORTED_LANGUAGES = new LinkedHashMap<>();
  static {
    // LinkedHashMap keeps this order for display.
    SUPPORTED_LANGUAGES.put("en", "English");
    SUPPORTED_LANGUAGES.put("de", "Deutsch");
    SUPPORTED_LANGUAGES.put("es", "Espa\u00f1ol");
    SUPPORTED_LANGUAGES.put("fr", "Fran\u00e7ais");
    SUPPORTED_LANGUAGES.put("it", "Italiano");
    SUPPORTED_LANGUAGES.put("pt", "Portugu\u00eas");
    SUPPORTED_LANGUAGES.put("ja", "\u65e5\u672c\u8a9e");
    SUPPORTED_LANGUAGES.put("zh", "\u4e2d\u6587");
  }
  
  /**
   * Cached bundle used by get(key). It is reloaded only by init() or when still null.
   */
  private static ResourceBundle messages;
  
  // Locale used for the messages bundle, set by getBundle(); English if loading failed.
  private static Locale locale = Locale.ENGLISH;
  
  /**
   * Read resources from Bundle. Called at startup.
   */
  public static void init() {
    // get() also loads the bundle lazily if this has not run.
    messages = getBundle();
    // Log the language being used - important to know if default or user-forced
    LOG.info("Using language '" + locale.getLanguage() + "'" + 
        (Settings.getLanguage() != null ? " (selected by user)" : " (from operating system)"));
  }
  
  /**
   * Get the ResourceBundle for the currently selected language.
   * This queries the current setting each time.
   * 
   * @return the ResourceBundle for the current language setting
   */
  public static ResourceBundle getBundle() {
    // Get current language setting (queries Settings each time)
    Locale wanted = getSelectedLocale();
    ResourceBundle bundle;
    try {
      // getBundle falls back to the default-locale or base bundle instead of throwing for a
      // missing language. So locale records the requested locale, even when another bundle was
      // loaded.
      bundle = ResourceBundle.getBundle("messages.Messages", wanted);
      // Success - record the requested locale
      locale = wanted;
    } catch (Exception e) {
      // Fallback to English if requested language bundle not found
      bundle = ResourceBundle.getBundle("messages.Messages", Locale.ENGLISH);
      locale = Locale.ENGLISH;
    }
    return bundle;
  }
  
  /**
   * Get the Locale selected in the settings, or the system default if none is set.
   * This is the locale the ResourceBundle will be loaded with.
   * 
   * @return the selected locale
   */
  public static Locale getSelectedLocale() {
    String code = Settings.getLanguage();
    // Null or blank uses the operating system locale.
    if (code == null || code.isBlank()) {
      return Locale.getDefault();
    }
    return Locale.forLanguageTag(code);
  }
  
  /**
   * Get the locale that was used to load the current messages bundle.
   * 
   * @return the locale of the loaded ResourceBundle
   */
  public static Locale getLocale() {
    return locale;
  }
  
  /**
   * Get the language code currently stored in settings.
   * Returns null if using system default.
   * 
   * @return language code or null
   */
  public static String getSelectedLanguage() {
    return Settings.getLanguage();
  }
  
  /**
   * Set the preferred language code in settings.
   * 
   * @param languageCode the language code (e.g., "en", "de") or null for system default
   */
  public static void setSelectedLanguage(String languageCode) {
    // Only stores the setting. The cached bundle keeps the old language until init() runs again.
    Settings.setLanguage(languageCode);
  }
  
  /**
   * Translate input tag
   * 
   * @param key key for what I want a value
   * @return translated value for key
   */
  public static String get(String key) {
    // A missing key or a load failure returns the key itself and logs an error.
    try {
      // Ensure bundle is loaded (lazy initialization fallback)
      if (messages == null) {
        LOG.info("Initializing resource bundle for key: " + key);
        messages = getBundle();
      }
      String result = messages.getString(key);
      LOG.debug("Successfully translated key '{}' to '{}'", key, result);
      return result;
    } catch (Exception e) {
      LOG.error("translation exception for key '" + key + "'", e);
      return key;
    }
  }
  
  /**
   * Translate input tag for a specific locale (useful for preview)
   * 
   * @param wanted the desired locale
   * @param key key for what I want a value
   * @return translated value for key in the specified locale
   */
  public static String get(Locale wanted, String key) {
    try {
      // Loads the bundle for this locale only. The cached bundle and the recorded locale are left
      // unchanged.
      return ResourceBundle.getBundle("messages.Messages", wanted).getString(key);
    } catch (Exception e) {
      LOG.error("translation exception for key '" + key + "' in " + wanted, e);
      return get(key); // Fallback to current language
    }
  }
  
  /**
   * Translate input tag
   * 
   * @param key key for what I want a value
   * @param arguments arguments to substitute into the message pattern
   * @return translated value for key with substituted arguments
   */
  public static String get(String key, Object... arguments) {
    try {
      // Ensure bundle is loaded (lazy initialization fallback)
      if (messages == null) {
        messages = getBundle();
      }
      // locale controls number and date formatting, and single quotes in the pattern act as
      // escapes. "{0} of {1}" with 3 and 5 gives "3 of 5".
      return new MessageFormat(messages.getString(key), locale).format(arguments);
    } catch (Exception e) {
      LOG.error("translation exception", e);
      return key;
    }
  }
  
  /**
   * Always throws.
   */
  public static Object get() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
}
