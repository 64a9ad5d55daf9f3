package com.valrotra.client.plaf;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Prevent NullPointerExceptions in super.paintIndeterminate(...) by checking if
 * the Rectangle returned by getBox(null) is null.
 */
public class FixedBasicProgressBarUI extends BasicProgressBarUI {

    @Override
    protected void paintIndeterminate(Graphics g, JComponent c) {
        // Some states leave no box to paint, and the superclass would then throw a
        // NullPointerException; painting is skipped for this frame instead.
        Rectangle r = getBox(null);
        if (r == null) {
            return;
        }

        super.paintIndeterminate(g, c);
    }
}
