/*
 * Pairs an icon resource key with hint text; the icon is loaded through ResourceLoader only when
 * asked for, sized by the given font and optionally for a dark theme.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.tools.ResourceLoader;

import java.awt.Font;

import javax.swing.Icon;

public class Hint {
    /**
     * Has neither icon nor text.
     */
    public final static Hint CLEAR = new Hint(null, null);
    private final static String lightbulb_on = "view.hint.icon";

    private String icon;
    private String text;

    public Hint(String icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    /**
     * Uses the standard lightbulb icon key.
     */
    public Hint(String text) {
        this.icon = lightbulb_on;
        this.text = text;
    }

    public Icon getIcon(Font f) {
        return getIcon(f,false);
    }
    
    public Icon getIcon(Font f, boolean darkTheme) {
        return ResourceLoader.getInstance().loadImageIcon(icon, f, darkTheme);
    }
    
    public String getText() {
        return text;
    }
}
