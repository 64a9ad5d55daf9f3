/*
 * Maps a configuration entry type name to a converter that turns a configuration node's "value" or
 * "default" attribute text into a typed object. Callers look a type up through get, then call
 * valueOf or defaultValueOf; these pass the attribute text, the node and Swing's UIManager
 * defaults to the converter. The color and font converters resolve names in a chain, from
 * manager-registered names through bracketed theme-setting references and UIManager defaults to
 * literal decoding, then apply modifier attributes read from the same node.
 */
package com.valrotra.client.plaf;

import com.valrotra.tools.GuiTools;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class EntryType {

    /**
     * Strategy for one entry type; value is the already extracted attribute text and node is the
     * same configuration node, so a converter can also read extra attributes such as modifier,
     * alpha, name, size or style.
     */
    private interface Converter {

        Object valueOf(IGuiManager manager, ITheme theme, UIDefaults defaults, String value, CfgNode node) throws CfgException;
    }

    private static class BooleanConverter implements Converter {

        @Override
        public Object valueOf(IGuiManager manager, ITheme theme, UIDefaults defaults, String value, CfgNode node) throws CfgException {
            // Boolean.valueOf is case-insensitive and yields false for null or any text other than
            // "true", so a missing attribute becomes false.
            return Boolean.valueOf(value);
        }
    }

    private static class ColorConverter implements Converter {

        @Override
        public Object valueOf(IGuiManager manager, ITheme theme, UIDefaults defaults, String value, CfgNode node) throws CfgException {
            // The base color is resolved first, and modifier and then alpha adjust it in that
            // order, so alpha is applied to the already brightened or darkened color.
            Color color = getColor(manager, theme, defaults, value);
            String modifier = node.getAttribute("modifier", null);

            if (modifier != null) {
                switch (modifier) {
                case "brighter":
                    color = color.brighter();
                    break;
                case "darker":
                    color = color.darker();
                    break;
                default:
                    // Matching is case-sensitive, so only exactly "brighter" or "darker" are
                    // accepted.
                    throw new CfgException(node, "unknown modifier: " + modifier);
                }
            }

            // -1 marks an absent alpha attribute; any other value, e.g. alpha="128", goes to
            // GuiTools.createTransparentColor.
            int alpha = Getter.getIntAttribute(node, "alpha", -1);

            if (alpha != -1) {
                color = GuiTools.createTransparentColor(color, alpha);
            }

            return color;
        }

        /**
         * Returns the first hit from these sources in turn: a color registered with the manager, a
         * "[setting]" reference read from the theme, a UIManager default key, then Color.decode of
         * the literal text, e.g. "#336699" or "0x336699".
         */
        private Color getColor(IGuiManager manager, ITheme theme, UIDefaults defaults, String value) {
            Color color = null;

            // An empty value means no color and returns null before any lookup is tried.
            if ("".equals(value)) {
                return null;
            }

            if (manager != null && manager.hasColor(value)) {
                return manager.getColor(value);
            }

            if (theme != null) {
                if (value.startsWith("[") && value.endsWith("]")) {
                    // Strips the brackets, so "[panel.background]" becomes the setting name
                    // "panel.background"; the theme's value for that setting is used only when it
                    // is a Color.
                    String mappedToName = value.substring(1, value.length() - 1);
                    ISetting mappedTo = manager.toSetting(mappedToName);
                    if (mappedTo != null) {
                        Object o = theme.get(mappedTo);
                        if (o instanceof Color) {
                            return (Color) o;
                        }
                    }
                }
            }

            if (defaults != null) {
                Color uicolor = UIManager.getDefaults().getColor(value);
                if (uicolor != null) {
                    return uicolor;
                }
            }

            try {
                color = Color.decode(value);
            } catch (NumberFormatException e) {
                // When no earlier step recognized the value and Color.decode cannot parse it,
                // color stays null and that is what is returned.
                e.printStackTrace();
            }

            return color;
        }
    }

    private static class StringConverter implements Converter {

        @Override
        public Object valueOf(IGuiManager manager, ITheme theme, UIDefaults defaults, String value, CfgNode node) throws CfgException {
            return value;
        }
    }

    private static class IntegerConverter implements Converter {

        @Override
        public Object valueOf(IGuiManager manager, ITheme theme, UIDefaults defaults, String value, CfgNode node) throws CfgException {
            return Integer.valueOf(value);
        }
    }

    private static class NodeConverter implements Converter {

        @Override
        public Object valueOf(IGuiManager manager, ITheme theme, UIDefaults defaults, String value, CfgNode node) throws CfgException {
            // The value attribute is not used; the entry's value is the node's first child, or
            // null when it has no children.
            return node.getChildCount() == 0 ?  null : node.getChildAt(0);
        }
    }

    private static class FontConverter implements Converter {

        @Override
        public Object valueOf(IGuiManager manager, ITheme theme, UIDefaults defaults, String value, CfgNode node) throws CfgException {
            // Resolves the base font, then applies the name, size and style attributes in that
            // order, each deriving a new Font from the previous one.
            Font font = getFont(manager, theme, defaults, value, node);
            if (node.hasAttribute("name")) {
                Font newFont = Font.decode(node.getAttribute("name"));
                // Only the family comes from the name attribute; the style and size of the
                // resolved base font are kept.
                font = newFont.deriveFont(font.getStyle(), font.getSize());
            }

            if (node.hasAttribute("size")) {
                String sizeText = node.getAttribute("size");
                // Size forms, with base size 12: "+2" gives 14, "-3" parses to -3 and gives 9, and
                // "10" replaces the size with 10.
                if (sizeText.startsWith("+")) {
                    font = font.deriveFont(font.getStyle(), font.getSize() + Integer.parseInt(sizeText.substring(1)));
                } else {
                    int size = Integer.parseInt(sizeText);
                    if (sizeText.startsWith("-")) {
                        font = font.deriveFont(font.getStyle(), font.getSize() + size);
                    } else {
                        font = font.deriveFont(font.getStyle(), size);
                    }
                }
            }

            if (node.hasAttribute("style")) {
                String styleText = node.getAttribute("style");
                // Style starts from plain, not from the current style, so style="italic" on a bold
                // base gives italic only, while "bold,italic" gives BOLD|ITALIC.
                int style = 0;
                for (String s : StringUtils.parseString(styleText, ",")) {
                    switch (s.toLowerCase(Locale.ENGLISH)) {
                    case "bold":
                        style |= Font.BOLD;
                        break;
                    case "italic":
                        style |= Font.ITALIC;
                        break;
                    default:
                        // Style tokens are matched case-insensitively, and any other token fails
                        // the whole entry.
                        throw new CfgException(node, "unsupported style");
                    }
                }
                font = font.deriveFont(style);
            }

            return font;
        }

        /**
         * Lookup order: manager-named fonts, "[client-default-font]" or "[setting]" references,
         * UIManager defaults, then Font.decode. A null value falls back to the manager's default
         * font, or to the Font.decode default when there is no manager.
         */
        public Font getFont(IGuiManager manager, ITheme theme, UIDefaults defaults, String value, CfgNode node) throws CfgException {
            if (value == null) {
                return manager == null ? Font.decode(null) : manager.getDefaultFont();
            }

            if (manager != null && manager.hasFont(value)) {
                return manager.getFont(value);
            }

            if (manager != null) {
                if (value.startsWith("[") && value.endsWith("]")) {
                    String mappedToName = value.substring(1, value.length() - 1);
                    // This reserved reference is answered by the manager even when no theme is
                    // given.
                    if ("client-default-font".equals(mappedToName)) {
                        return manager.getDefaultFont();
                    }
                    if (theme != null) {
                        ISetting mappedTo = manager.toSetting(mappedToName);
                        if (mappedTo != null) {
                            Object o = theme.get(mappedTo);
                            if (o instanceof Font) {
                                return (Font) o;
                            }
                        }
                    }
                }
            }

            if (defaults != null) {
                Font font = UIManager.getDefaults().getFont(value);
                if (font != null) {
                    return manager == null ? font : manager.deriveFont(font, false);
                }
            }

            return Font.decode(value);
        }
    }

    public static final EntryType COLOR = new EntryType("color", new ColorConverter());
    public static final EntryType FONT = new EntryType("font", new FontConverter());
    public static final EntryType BOOLEAN = new EntryType("boolean", new BooleanConverter());
    public static final EntryType STRING = new EntryType("string", new StringConverter());
    public static final EntryType INTEGER = new EntryType("integer", new IntegerConverter());
    public static final EntryType NODE = new EntryType("node", new NodeConverter());

    /**
     * Registry keyed by the lower-cased type name; the static block below fills it after the
     * constants above exist, because static initializers run in textual order.
     */
    private static HashMap<String, EntryType> types = new HashMap<String, EntryType>();

    static {
        types.put(COLOR.name.toLowerCase(Locale.ENGLISH), COLOR);
        types.put(FONT.name.toLowerCase(Locale.ENGLISH), FONT);
        types.put(BOOLEAN.name.toLowerCase(Locale.ENGLISH), BOOLEAN);
        types.put(STRING.name.toLowerCase(Locale.ENGLISH), STRING);
        types.put(INTEGER.name.toLowerCase(Locale.ENGLISH), INTEGER);
        types.put(NODE.name.toLowerCase(Locale.ENGLISH), NODE);
    }

    /**
     * Lookup is case-insensitive, so "Color" and "COLOR" both return COLOR; a null or unknown name
     * returns null.
     */
    public static EntryType get(String type) {
        if (type == null) {
            return null;
        }
        return types.get(type.toLowerCase(Locale.ENGLISH));
    }

    private final String name;
    private Converter converter;

    private EntryType(String name, Converter converter) {
        super();
        this.name = name;
        this.converter = converter;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Without a manager or theme, colors and fonts resolve only through UIManager defaults and
     * literal decoding.
     */
    public Object valueOf(CfgNode node) throws CfgException {
        return valueOf(null, null, node);
    }

    public Object valueOf(IGuiManager manager, ITheme theme, CfgNode node) throws CfgException {
        // Passes the node's "value" attribute, or null when it is absent, together with the
        // caller's manager and theme.
        return converter.valueOf(manager, theme, UIManager.getDefaults(), node.getAttribute("value", null), node);
    }

    public Object defaultValueOf(CfgNode node) throws CfgException {
        return defaultValueOf(null, node);
    }

    public Object defaultValueOf(IGuiManager manager, CfgNode node) throws CfgException {
        // Reads the "default" attribute instead and passes no theme, so "[setting]" references are
        // not resolved through a theme here; for fonts, "[client-default-font]" still resolves
        // through the manager.
        return converter.valueOf(manager, null, UIManager.getDefaults(), node.getAttribute("default", null), node);
    }
}
