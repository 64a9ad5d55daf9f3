/*
 * Scaling levels, each tied to the lowercase text stored in preferences by ScalingData.
 */
package com.valrotra.client.gui;

/**
 * Enumeration of possible scaling types.
 */
public enum ScalingDataType {

    DEFAULT("default"),
    MEDIUM("medium"),
    LARGE("large"),
    XLARGE("xlarge"),
    CUSTOM("custom");

    private final String textual;

    private ScalingDataType(String textual) {
        this.textual = textual;
    }

    /**
     * Exact, case-sensitive match on the stored text; null or unknown text returns DEFAULT.
     */
    public static ScalingDataType get(String textual) {
        if (DEFAULT.textual.equals(textual)) return DEFAULT;
        if (MEDIUM.textual.equals(textual)) return MEDIUM;
        if (LARGE.textual.equals(textual)) return LARGE;
        if (XLARGE.textual.equals(textual)) return XLARGE;
        if (CUSTOM.textual.equals(textual)) return CUSTOM;
        return DEFAULT;
    }

    public String getTextual() {
        return textual;
    }

}
