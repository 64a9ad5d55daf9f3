/*
 * Fixed set of named levels at which settings may be defined, looked up by name without regard to
 * case; the private constructor keeps the set closed.
 */
package com.valrotra.client.plaf;

import java.util.HashMap;
import java.util.Locale;

class SettingLevel {
    public static final SettingLevel CONFIGURATION = new SettingLevel("configuration");
    public static final SettingLevel FACE = new SettingLevel("face");
    public static final SettingLevel THEME = new SettingLevel("theme");
    public static final SettingLevel BRAND = new SettingLevel("brand");
    public static final SettingLevel GLOBAL = new SettingLevel("global");
    /**
     * Declared after the constants and filled by the static block below; static initialisers run
     * in text order, so the constants exist when the block runs.
     */
    private static HashMap<String, SettingLevel> levels = new HashMap<>();
    private final String name;

    static {
        levels.put(CONFIGURATION.name.toLowerCase(Locale.ENGLISH), CONFIGURATION);
        levels.put(FACE.name.toLowerCase(Locale.ENGLISH), FACE);
        levels.put(THEME.name.toLowerCase(Locale.ENGLISH), THEME);
        levels.put(BRAND.name.toLowerCase(Locale.ENGLISH), BRAND);
        levels.put(GLOBAL.name.toLowerCase(Locale.ENGLISH), GLOBAL);
    }

    /**
     * Returns null both for a null name and for an unknown one; "Theme" and "THEME" both yield
     * THEME, and Locale.ENGLISH keeps the result independent of the default locale.
     */
    public static SettingLevel get(String level) {
        if (level == null) {
            return null;
        }
        return levels.get(level.toLowerCase(Locale.ENGLISH));
    }

    private SettingLevel(String name) {
        this.name = name;
    }

    public String toString() {
        return this.name;
    }
}
