/*
 * Describes how far client fonts are enlarged and keeps the chosen scaling type in Java user
 * preferences. A ScalingData holds the unscaled base size, the theme's default resize and an extra
 * offset derived from a ScalingDataType. get(int) reads the stored type, falling back to DEFAULT,
 * and then get(type, base) computes the offset. store writes the type back and, for CUSTOM, the
 * offset itself. Preferences live under a user-root node named by a translated key, in a child
 * node called scalingdata.
 */
package com.valrotra.client.gui;

import com.valrotra.client.Application;
import com.valrotra.client.tools.FlushingPreferences;
import com.valrotra.tools.translator.Translations;

import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class ScalingData
{
    private static final Logger log = Logger.getLogger(ScalingData.class);
    /**
     * Preference keys: the type's textual form, and for CUSTOM only, the offset as a decimal
     * string.
     */
    public static final String CLIENT_SCALING_TYPE = "client-scaling-type";
    public static final String CLIENT_FONT_RESIZE = "client-font-resize";

    /**
     * Font size before any scaling or theme resize.
     */
    private final int baseFontSize;
    private final int themeFontSizeOffset;
    private final int fontSizeOffset;
    private final ScalingDataType scalingDataType;

    public ScalingData(ScalingDataType scalingDataType,
                       int baseFontSize,
                       int themeFontSizeOffset,
                       int fontSizeOffset)
    {
        this.baseFontSize = baseFontSize;
        this.themeFontSizeOffset = themeFontSizeOffset;
        this.fontSizeOffset = fontSizeOffset;
        this.scalingDataType = scalingDataType;
    }

    /**
     * Gets the scaling data from preferences if available, the default scaling type otherwise.
     */
    public static ScalingData get(int baseFontSize) {
        ScalingDataType scalingDataType = ScalingDataType.DEFAULT;
        // A missing key leaves DEFAULT, and unrecognized stored text also maps to DEFAULT inside
        // ScalingDataType.get.
        if (hasLocal(CLIENT_SCALING_TYPE)) {
            String textual = getLocal(CLIENT_SCALING_TYPE);
            scalingDataType = ScalingDataType.get(textual);
        }
        ScalingData scalingData = get(scalingDataType, baseFontSize);
        return scalingData;
    }

    public int getBaseFontSize() {
        return baseFontSize;
    }

    public int getThemeFontSizeOffset() {
        return themeFontSizeOffset;
    }

    public int getFontSizeOffset() {
        return fontSizeOffset;
    }

    public ScalingDataType getScalingDataType() {
        return scalingDataType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScalingData that = (ScalingData) o;

        // Equality and hashCode use only fontSizeOffset and scalingDataType. Base size and theme
        // offset are ignored, so instances built for different base sizes can still be equal.
        if (fontSizeOffset != that.fontSizeOffset) return false;
        return scalingDataType == that.scalingDataType;
    }

    @Override
    public int hashCode() {
        int result = fontSizeOffset;
        result = 31 * result + scalingDataType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ScalingData{" +
                "scalingDataType=" + scalingDataType +
                ", baseFontSize=" + baseFontSize +
                ", themeFontSizeOffset=" + themeFontSizeOffset +
                ", fontSizeOffset=" + fontSizeOffset +
                '}';
    }

    public static ScalingData get(ScalingDataType scalingDataType, int baseFontSizeWithoutScaling) {
        // Read from the GUI manager on each call, so the result records the theme resize active at
        // that moment.
        int themeDefaultResize = Application.instance().getGuiManager().getThemeDefaultResize();
        int fontSizeIncludingThemeResize = baseFontSizeWithoutScaling + themeDefaultResize;

        int fontSizeOffset;
        switch (scalingDataType) {

            case DEFAULT:
                fontSizeOffset = 0;
                break;

            case MEDIUM:
                // Integer division rounds down after adding 1: base 12 gives 13/4 = 3, and base 11
                // gives 12/4 = 3.
                fontSizeOffset = (baseFontSizeWithoutScaling + 1) / 4;
                break;

            case LARGE:
                // About half the base again: base 12 gives 13/2 = 6, and base 11 gives 12/2 = 6.
                fontSizeOffset = (baseFontSizeWithoutScaling + 1) / 2;
                break;

            case XLARGE:
                // The offset equals the base, so base 12 yields an offset of 12, doubling the
                // size.
                fontSizeOffset = baseFontSizeWithoutScaling;
                break;

            case CUSTOM:
                // The offset comes from the stored decimal string, or 0 when the key is absent; a
                // non-numeric value makes Integer.parseInt throw NumberFormatException.
                int fontSizeOffset1 = hasLocal(CLIENT_FONT_RESIZE) ? Integer.parseInt(getLocal(ScalingData.CLIENT_FONT_RESIZE)) : 0;
                return new ScalingData(scalingDataType,
                                baseFontSizeWithoutScaling,
                                themeDefaultResize,
                                fontSizeOffset1);

            default:
                return null;
        }

        return new ScalingData(scalingDataType,
                baseFontSizeWithoutScaling,
                themeDefaultResize,
                fontSizeOffset);
    }


    /**
     * For CUSTOM, an offset of 0 removes the key instead of writing it, and get reads that back as
     * 0. Other types leave any stored CUSTOM offset untouched.
     */
    public static void store(ScalingData scalingData) {
        setLocal(CLIENT_SCALING_TYPE, scalingData.getScalingDataType().getTextual());

        if (scalingData.getScalingDataType() == ScalingDataType.CUSTOM) {
            if (scalingData.getFontSizeOffset() == 0)
                removeLocal(CLIENT_FONT_RESIZE);
            else
                setLocal(CLIENT_FONT_RESIZE, Integer.toString(scalingData.getFontSizeOffset()));
        }
    }

    private static Preferences getPrefs() {
        Preferences rootPrefs = Preferences.userRoot();
        Preferences prefs = rootPrefs.node(Translations.get("scalingdata.storagekey")).node("scalingdata");
        // A new wrapper around the node is created on every call, and all reads and writes below
        // go through it.
        return new FlushingPreferences(prefs);
    }

    private static void setLocal(String settingName, String value) {
        getPrefs().put(settingName, value);
    }

    private static void removeLocal(String settingName) {
        getPrefs().remove(settingName);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getLocal(String settingName) {
        return getPrefs().get(settingName, null);
    }

    /**
     * Checks the node's key list rather than reading a value, and returns false after logging when
     * the backing store fails.
     */
    public static boolean hasLocal(String settingName) {
        try {
            return Arrays.asList(getPrefs().keys()).contains(settingName);
        } catch (BackingStoreException e) {
            log.error("Error accessing scaling data: "+settingName, e);
            return false;
        }
    }

}
