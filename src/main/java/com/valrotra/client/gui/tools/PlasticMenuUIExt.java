/*
 * Menu UI that sizes each menu so its icon fits, and sizes menus with no text by their icon.
 * createUI returns a new instance for every component it is called with.
 */
package com.valrotra.client.gui.tools;

import com.jgoodies.looks.common.ExtBasicMenuUI;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.plaf.ComponentUI;

public class PlasticMenuUIExt extends ExtBasicMenuUI {

    public static ComponentUI createUI(JComponent b) {
        return new PlasticMenuUIExt();
    }

    /**
	 * Uses super.getPreferredMenuItemSize() but makes room for the icon height, and sizes icon-only items by their icon width.
     */
    @Override
    protected Dimension getPreferredMenuItemSize(JComponent c, Icon aCheckIcon, Icon anArrowIcon, int textIconGap) {
    	// c must be a JMenu, because of the casts below.
    	Insets i = c.getInsets();
        Dimension size = super.getPreferredMenuItemSize(c, aCheckIcon, anArrowIcon, textIconGap);
        Icon icon = ((JMenu)c).getIcon();
        String text = ((JMenu)c).getText();
        // The height is at least the icon height plus the top and bottom insets; with a 24-pixel
        // icon and insets of 2, that is 28.
        int height = icon != null ? (icon.getIconHeight()+i.top+i.bottom) : size.height;
        if(icon != null && (text == null || text.isEmpty()))
        {
        	// An icon-only menu has room for the arrow only when there is one: 16 pixels of gap
        	// plus the arrow width.
        	int iconWidthOffset = (anArrowIcon==null) ? 0 : (16 + anArrowIcon.getIconWidth());
            // For example a 24x24 icon, no arrow and insets of 2 give width 24+0+2+2=28 and height
            // max(super height, 28).
            return new Dimension(icon.getIconWidth() + iconWidthOffset + i.left + i.right, Math.max(size.height, height));
        }
        return new Dimension(size.width, Math.max(size.height, height));
    }
}
