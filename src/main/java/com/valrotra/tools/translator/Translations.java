package com.valrotra.tools.translator;

import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Translations {
  private static final Logger log = LoggerFactory.getLogger(Translations.class);

  /** Object to convert key to a text line */
  final Translator translator;

  /** Whether missing translations are logged as warnings */
  boolean showMissingTranslationWarnings = true;;

  private static Translations defaultInstance;
  static Map<String,Translations> languageInstances = new ConcurrentHashMap<>();


  public Translations() {
    translator = new Translator(ResourceLoader.getInstance());
  }

  /** Initialize with specialized resource bundle provider */
  public Translations(ResourceLoader resourceLoader) {
    translator = new Translator(resourceLoader);
  }

  /**
   * Initialize the translator from the bundle configuration, the given language and location.
   */
  public  void init(CfgNode cfg, String language, String location) {
    translator.init(cfg, Translations.convertToLocale(language), location);
  }

  /** Translate String to whatever language and country is set in ResourceBundle */
  public String translate(final String string) {
    return translator.translate(string);
  }

  public String translateWithWarning(String string, String warning) {
    // A warning is logged only for a non-blank string with no key in the translation map. A key
    // served only through property replacements still triggers the warning.
    if (showMissingTranslationWarnings && string != null && !string.trim().isEmpty() && !translator.hasTranslation(string)) {
      log.warn("Missing Translation Warning: {}:{}", warning, string);
    }
    return translator.translate(string);
  }

  /**
   * Test if property/translation is present in getTranslationMap.
   */
  public boolean hasTranslation(final String key) {
    return translator.hasTranslation(key);
  }

  /**
   * Translate string wit custom keys Example of label string
   * jdbc.unknown.driver.open.error= ${jdbc.default}\n{0} \n{1}
   */
  public String translate(final String label, final String[] replacements) {
    return translator.translate(label, replacements);
  }

  /**
   * Get translation from default bundle.
   * @param label label to look for
   * @return translated label
   */
  public static String get(final String label) {
    return getDefaultInstance().translate(label);
  }

  /**
   * Get translation from default bundle and apply {0} property
   * @param label label to look for
   * @param replacement0 replacement for {0} in message string
   * @return translated label
   */
  public static String get(final String label, final String replacement0) {
    // The array built here is translated in place by translate, so callers never see it changed.
    return getDefaultInstance().translate(label, new String[]{replacement0});
  }

  /**
   * Get translation from default bundle and apply {0}, {1} properties
   * @param label label to look for
   * @param replacement0 replacement for {0} in message string
   * @param replacement1 repalcement for {1} in message string
   * @return translated label
   */
  public static String get(final String label, final String replacement0, final String replacement1) {
    return getDefaultInstance().translate(label, new String[]{replacement0, replacement1});
  }

  /**
   * Get translation from default bundle and apply {0}, {1} {2}  properties
   * @param label label to look for
   * @param replacement0 replacement for {0} in message string
   * @param replacement1 replacement for {1} in message string
   * @param replacement2 replacement for {2} in message string
   * @return translated label
   */
  public static String get(final String label, final String replacement0, final String replacement1,
      final String replacement2) {
    return getDefaultInstance().translate(label, new String[]{replacement0, replacement1, replacement2});
  }


  /** Get default instance of translator. */
  public static Translations getTranslator() {
    return getDefaultInstance();
  }

  /**
   * Get instance of translator switched to the given language, using the bundles and property
   * replacements of the default instance. Instances are cached per language.
   */
  public static Translations getTranslator(String language) {
    // Instances are cached per language. The first request builds one from the default instance's
    // resource loader, bundle names and replacement Properties. The Properties object is shared,
    // not copied.
    if (languageInstances.containsKey(language)) {
      return languageInstances.get(language);
    }
    Translations t = new Translations(getTranslator().getResourceLoader());
    t.init(getTranslator().getBundleNames(), language);
    t.setPropertyReplacements(getTranslator().getPropertyReplacements());
    // A concurrent first call for the same language may build a second instance; whichever is put
    // last stays in the cache.
    languageInstances.put(language, t);
    return t;
  }

  private String[] getBundleNames() {
    return translator.getBundleNames();
  }

  private Properties getPropertyReplacements() {
    return translator.getPropertyReplacements();
  }

  public ResourceLoader getResourceLoader() {
    return translator.getResourceLoader();
  }

  /**
   * Initialize with the given bundles and the given language, given as a String in the format
   * "xx_XX".
   */
  public void init(String[] bundles, String language) {
    Locale locale = convertToLocale(language);
    translator.init(bundles, locale);
  }

  /**
   * Convert a language string of the form "xx_XX" or "xx" to a Locale. Other forms fall back to
   * language en.
   */
  public static Locale convertToLocale(String language) {
    // Examples: "de_CH" gives language de and region CH, and "fr" gives language fr only.
    // "english" is logged and treated as "en_US", but only "en" is used, so no region is set.
    if (language.length() != 5) {
      if (language.length() != 2) {
        log.info("Language'{}' has not the form xx_XX, using language en", language);
        language = "en_US";
      }
      return new Locale.Builder().setLanguage(language.substring(0, 2)).build();
    }
    return new Locale.Builder().setLanguage(language.substring(0, 2))
        .setRegion(language.substring(3, 5)).build();

  }

  /**
   * Initialize replacement strings in for ${replacement}, which are replaced by the given string
   * first. This is useful for initialization with device string. For example replace
   * "device.content" by "ipcd" Caution: properties in stringReplacements as contrast to
   * translation are not replaced.
   *
   */
  public void setPropertyReplacements(Properties stringReplacements) {
    translator.setPropertyReplacements(stringReplacements);
  }

  /**
   * Get map with all read translations.
   */
  public Map<String, String> getTranslationMap() {
    return translator.getTranslationMap();
  }

  /**
   * Reset the static Translations.
   */
  public static void reset() {
    // Existing references to old instances keep working; only later static lookups build fresh
    // ones.
    defaultInstance = null;
    languageInstances = new ConcurrentHashMap<>();
  }

  /** Get default instance of translator. */
  private static Translations getDefaultInstance() {
    // The default instance is created lazily with the shared ResourceLoader and no bundles until
    // init is called on it.
    if (defaultInstance == null) {
      defaultInstance = new Translations();
    }
    return defaultInstance;
  }

  /** Get locale of the translator. */
  public Locale getLocale() {
    return translator.getLocale();
  }

  /**
   * Utility method for converting a (potentially translatable) string to a boolean value
   *
   * Uses existing translation bundles to select from simple properties like: boolean.yes=true
   * boolean.false=false
   *
   * @param value the translated sting to evaluate as a boolean
   * @return true if value is one of (+, true, combobox.true, combobox.yes) or boolean.value is
   *         defined as true, else false
   */
  public static boolean getBooleanTranslation(final String value) {
    return getBooleanTranslation(value,null);
  }

  /**
   * Utility method for converting a (potentially translatable) string to a boolean value
   *
   * Uses existing translation bundles to select from simple properties like: boolean.yes=true
   * boolean.false=false
   *
   * @param value the translated sting to evaluate as a boolean
   * @param translations the instance to use for getting the boolean.* translations, otherwise default instance is used
   * @return true if value is one of (+, true, combobox.true, combobox.yes) or boolean.value is
   *         defined as true, else false
   */
  public static boolean getBooleanTranslation(final String value, Translations translations) {
    if ((value == null) || value.isEmpty()) {
      return false;
    }
    if (value.equalsIgnoreCase("+")) {
      return true;
    }
    if (value.equalsIgnoreCase("true")) {
      return true;
    }
    // The combobox.* labels always come from the default instance, even when a specific
    // Translations is passed in.
    if (value.equalsIgnoreCase(Translations.get("combobox.true"))) {
      return true;
    }
    if (value.equalsIgnoreCase(Translations.get("combobox.yes"))) {
      return true;
    }

    // Generic boolean property boolean.<value>
    final String lowerValue = value.toLowerCase(Locale.ENGLISH);
    final String key = "boolean." + lowerValue;

    if (translations == null) {
      translations = getDefaultInstance();
    }
    // Only evaluate boolean values which are explicitly defined
    if (!translations.translate(key).equals(key)) {
      return Boolean.parseBoolean(translations.translate(key));
    }

    // Unknown value, consider it false
    return false;
  }

  /**
   * Set the resource loader to be used for getting the resource bundles
   */
  public void setResourceLoader(ResourceLoader resourceLoader) {
    translator.setResourceLoader(resourceLoader);
  }

  /**
   * Set whether warnings for missing translations are logged.
   * @param showMissingTranslationWarnings true to log warnings for missing translations
   */
  public void setShowMissingTranslationWarnings(boolean showMissingTranslationWarnings) {
    this.showMissingTranslationWarnings = showMissingTranslationWarnings;
  }

  /**
   * Return the value whether to show warnings for missing translations.
   * @return true if we should show warnings, otherwise false
   */
  public boolean isShowMissingTranslationWarnings() {
    return this.showMissingTranslationWarnings;
  }

  /**
   * Translate label while keeping its leading whitespace.
   */
  public String translateButKeepLeadingWhitespace(String label) {
    return translator.translateButKeepLeadingWhitespace(label);
  }
}
