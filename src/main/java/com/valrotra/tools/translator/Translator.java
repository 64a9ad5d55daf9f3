package com.valrotra.tools.translator;

import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Translator {

    private static final Logger log = LoggerFactory.getLogger(Translator.class);

    /** Replacement values which take precedence over translations */
    Properties stringReplacements = new Properties();

    /** Map used for translating labels/keys */
    Map<String,String> translationMap = new HashMap<>();

    /** Formatter used for converting key to a text line */
    private final ThreadLocal<MessageFormat> formatter = new ThreadLocal<>();

    /** Locale used for constructing Message format */
    private Locale locale;

    private ResourceLoader resourceLoader;
    private String[] bundleNames = new String[]{};

    public Translator() {
        this.resourceLoader = ResourceLoader.getInstance();
    }
    
    public Translator(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /**
     * Initialize Translator with the location bundle and the bundles configured in cfg.
     */
    public  void init(CfgNode cfg, Locale language, String location) {
      // The location bundle is always first, so the configured bundles loaded after it override
      // its keys.
      CfgNode bundles[] = cfg.getChildren("bundle");
      List<String> bundleNames = new ArrayList<>();

      // use location specific bundle if available
      if ((location != null) && !location.isEmpty()) {
        // A location "ch" selects the bundle "location_ch"; a null or empty location selects
        // "location".
        bundleNames.add("location_" + location);
      } else {
        bundleNames.add("location");
      }

      // add other bundles
      for (CfgNode bundle: bundles) {
        String bundleFile = bundle.getAttribute("name");
        bundleNames.add(bundleFile);
      }
      init(bundleNames.toArray(new String[bundleNames.size()]), language);
    }

    /** Translate String to whatever language and country is set in ResourceBundle */
    public String translate(final String string) {
      if (string == null) {
        return null;
      }
      final String key = string.trim();
      if (key.isEmpty()) {
        // Keep string if key is empty
        return string;
      }

      // Default translation
      String translation = key;

        // if string has to be replaced
        if (stringReplacements.getProperty(key) != null) {
          // no need to translate which is replaced by instance properties (e.g. ipcd)
          return stringReplacements.getProperty(key);
        } else {
          // get translation in bundle lists, return input string is translation is not found
          final String trans = translationMap.get(key);
          if (trans != null) {
            translation = trans;
          }
        }

      // Special handling for ${} token replacements
      final int openPosition = translation.indexOf("${");
      if (openPosition >= 0) {
        // Get token name without leading ${ and traling }
        final int closePosition = translation.indexOf("}", openPosition);

        // indexOf returns -1 when there is no closing brace after "${", and that case throws.
        if( closePosition <= 0) {
          throw new CfgRuntimeException("Wrong replacement key in String:" + translation);
        }

        // Replacement key without ${ }
        // exp: test.string
        final String replacementkey = translation.substring(openPosition + 2, closePosition);

        // Extract string before and after replacement
        // exp: "replace these ${test.string} word" -> "replace these " and " word"
        final String start = translation.substring(0, openPosition);
        final String tail = translation.substring(closePosition + 1);

        // Do replacement: start + replacement+ tail if replacement exists else return input string
        if (hasTranslation(replacementkey) || stringReplacements.getProperty(replacementkey) != null) {
          translation = start + translate(replacementkey) + translateButKeepLeadingWhitespace(tail);
        } else {
          translation = start + "${" + replacementkey + "}" + translateButKeepLeadingWhitespace(tail);
        }
      }

      // token replacement for @@@xxx@@@
      final int atStart = translation.indexOf("@@@");
      // Only the first @@@key@@@ pair is replaced here, and the tail is translated recursively. A
      // lone "@@@" with no closing marker is left as it is.
      if (atStart >= 0) {
        final int atindex = atStart + 3;
        final int atEnd = translation.indexOf("@@@", atindex);

        if (atEnd != -1) {
          final String replacementkey = translation.substring(atindex, atEnd);
          final String start = translation.substring(0, atStart);
          final String tail = translation.substring(atEnd + 3);
          translation = start + translate(replacementkey) + translateButKeepLeadingWhitespace(tail);
        }
      }

        return translation;
    }

    /**
     * Translate text while keeping leading whitespace characters
     *
     * @param text Text to translate
     * @return Translated text. Or the value of text if it is empty or only whitespace.
     */
    String translateButKeepLeadingWhitespace(String text) {
      final int length = text.length();
      if (length == 0) {
        return text;
      }
      // Finds the first non-whitespace character. For "  foo" it returns "  " plus
      // translate("foo"), whereas translate alone would look up the trimmed key.
      for (int pos = 0; pos != length; pos++) {
        if (! text.substring(0, pos + 1).trim().equals("")) {
          return (pos == 0) ? translate(text) : text.substring(0, pos) + translate(text.substring(pos));
        }
      }
      // Text that is only whitespace is returned unchanged.
      return text;
    }

    /**
     * Test if property/translation is present in getTranslationMap.
     */
    public boolean hasTranslation(final String key) {
        return translationMap.containsKey(key);
    }

    /**
     * Translate string wit custom keys
     * Example of label string
     * jdbc.unknown.driver.open.error= ${jdbc.default}\n{0} \n{1}
     */
    public String translate(final String label, final String[] replacements) {
        // Get formatter and put locale if it is not set
        MessageFormat format = formatter.get();
        // MessageFormat is not thread-safe, so each thread gets its own. Its locale is fixed at
        // first use on that thread, so a later init with another locale does not change it.
        if (format == null) {
            format = new MessageFormat("");
            format.setLocale(locale);
            formatter.set(format);
        }

        // replacements strings are dynamic, so they are translated before
        for (int count = 0; count < replacements.length; count++) {
            String replacement = replacements[count];
            replacements[count] = translate(replacement);
        }
        // It is important that label will be translated
        // before the MessageFormat is applied.
        // Say, a Message value contains "${label} {0,number}".
        // translate resolves the label to "Phone #".
        // MessageFormat substitutes the position placeholder with value.
        final String translatedLabel = translate(label);
        // applyPattern throws IllegalArgumentException for a malformed pattern, for example an
        // unbalanced "{" in the translated text.
        format.applyPattern(translatedLabel);
        final StringBuilder result = new StringBuilder(format.format(replacements));

        // If no translation is found, append all arguments to string
        // eg: myString 123 hallo
        // Do only append if there is not already a {x} in placed in string
        // TODO We should still append arguments which are defined as {1} and not {2} as example
        if (translatedLabel.equals(label) && (replacements.length > 0) && !translatedLabel.contains("{")) {
            for (String replacement : replacements) {
                result.append(" ").append(replacement);
            }
        }

        return result.toString();
    }

    public  Properties getPropertyReplacements() {
        return stringReplacements;
    }

    public ResourceLoader getResourceLoader() {
      return this.resourceLoader;
    }

    public  void init(String[] bundles, Locale language ) {
      this.bundleNames = bundles;
      List<ResourceBundle> translationBundles = new LinkedList<>();


      locale = language;
      // A missing bundle is logged and skipped, so init still succeeds with the remaining bundles,
      // possibly with none.
      for (String bundleFile: bundles) {
        try {
          ResourceBundle bundle = resourceLoader.getBundle(bundleFile, locale);
          translationBundles.add(bundle);
        } catch (MissingResourceException e) { // Failed to find bundle, log failure and continue with the next bundle
          log.error("Failed to load resource bundle {} for {}", bundleFile, language);
          log.error(e.getMessage(), e);
      }
      }

      // The map is replaced as a whole rather than filled in place, so readers see either the old
      // map or the new one.
      translationMap = initTranslationMap(translationBundles);
    }

    /**
     * Initialize replacement strings in for ${replacement}, which are replaced by the given string first. This is useful
     * for initialization with device string. For example replace "device.content" by "ipcd"
     * Caution: properties in stringReplacements as contrast to translation are not replaced.
     *
     */
    public  void setPropertyReplacements(Properties stringReplacements) {
      // The reference is stored, not copied. Later changes by the caller, or by other instances
      // sharing it, take effect here.
      this.stringReplacements = stringReplacements;
    }

    /**
     * Get map with all read translations
     */
    public  Map<String,String> getTranslationMap() {
      return translationMap;
    }

    /**
     * Read all resource files into a translation map
     */
    private Map<String,String> initTranslationMap(List<ResourceBundle> translationBundles) {
      Map<String,String> translations = new ConcurrentHashMap<>();

      // Bundles are read in order, so a key in a later bundle overwrites the same key from an
      // earlier one.
      for (ResourceBundle bundle: translationBundles) {
        Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
          String entry = keys.nextElement();
          translations.put(entry, bundle.getString(entry));
        }
      }

      //Handle application.version from build
      if (translations.containsKey("application.version") && translations.get("application.version").equals("@@@Specification-Version@@@")) {
        if (this.getClass().getPackage() != null) {
          String specificationVersion = this.getClass().getPackage().getSpecificationVersion();
          if (specificationVersion != null) {
            translations.put("application.version", specificationVersion);
          }
        }
      }
      return translations;
    }

    /** Get locale of the translator. */
    public Locale getLocale() {
      return locale;
    }

    /**
     * Set the resource loader to be used for getting the resource bundles
     */
    public void setResourceLoader(ResourceLoader resourceLoader) {
      this.resourceLoader = resourceLoader;
    }

    /**
     * Return the current bundle Name as set by call to init(...)
     */
    String[] getBundleNames() {
      return this.bundleNames;
    }
}
