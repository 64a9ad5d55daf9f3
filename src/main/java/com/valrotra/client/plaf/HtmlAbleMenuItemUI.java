/*
 * Swing menu item UI that hands painting and size calculation to a HtmlAbleMenuItemRenderer.
 * installDefaults builds the renderer from the item's colors and accelerator font, and
 * uninstallDefaults drops it. The disabled text color comes from the item itself when it is
 * configurable, and otherwise from the "view-disabledforeground" GUI setting. Painting uses the
 * foreground given to setForeground, not the one Swing passes in.
 */
package com.valrotra.client.plaf;

import com.valrotra.client.Application;
import com.valrotra.client.gui.IConfigurableComponent;
import com.valrotra.client.gui.tools.HtmlAbleMenuItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class HtmlAbleMenuItemUI extends BasicMenuItemUI {

	private static final int MINIMUM_WIDTH = 80;

	private HtmlAbleMenuItemRenderer renderer;

	private Color foreground;

	public static ComponentUI createUI(JComponent c) {
		return new HtmlAbleMenuItemUI();
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();

        // disabledForeground has to be set before the renderer is created, because the renderer
        // receives it.
        if ( menuItem instanceof IConfigurableComponent )
        {
            this.disabledForeground = ( ( IConfigurableComponent ) menuItem ).getDisabledTextColor();
        }
        else
        {
            this.disabledForeground = GuiGetter.getColor( Application.getContext(), null, "view-disabledforeground" );
        }
		renderer = new HtmlAbleMenuItemRenderer(menuItem, iconBorderEnabled(), acceleratorFont, selectionForeground, disabledForeground,
				acceleratorForeground, acceleratorSelectionForeground);

		Integer gap = (Integer) UIManager.get(getPropertyPrefix() + ".textIconGap");
		// Reads the text-icon gap from UIManager under this UI's property prefix, defaulting to 2
		// when absent.
		defaultTextIconGap = gap != null ? gap : 2;
	}

	private boolean iconBorderEnabled() {
		return false;
	}

	@Override
	protected void uninstallDefaults() {
		super.uninstallDefaults();
		renderer = null;
	}

	@Override
	protected Dimension getPreferredMenuItemSize(JComponent c, Icon aCheckIcon, Icon anArrowIcon, int textIconGap) {
	    Insets i = c.getInsets();
        Dimension size = renderer.getPreferredMenuItemSize(c, aCheckIcon, anArrowIcon, textIconGap);
        int width = Math.max(MINIMUM_WIDTH, size.width);
        int height = size.height;
        // The component must be a HtmlAbleMenuItem; any other type throws ClassCastException.
        Icon icon = ((HtmlAbleMenuItem)c).getIcon();
        if (icon != null) {
            int iconHeight = icon.getIconHeight() + i.top + i.bottom;
            String text = ((HtmlAbleMenuItem)c).getText();
            // Items that show only an icon (null or empty text) take the icon width plus
            // horizontal insets and skip the 80-pixel minimum. The height is the larger of the
            // renderer height and the icon height plus vertical insets.
            if (text == null || text.isEmpty()) {
                return new Dimension(icon.getIconWidth() + i.left + i.right, Math.max(height, iconHeight));
            }
            return new Dimension(width, Math.max(height, iconHeight));
        }
        return new Dimension(width, Math.max(height, height));
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	@Override
	protected void paintMenuItem(Graphics g, JComponent c, Icon aCheckIcon, Icon anArrowIcon, Color background, Color foreground, int textIconGap) {
		// The foreground parameter is ignored; this.foreground stays null until setForeground is
		// called.
		renderer.paintMenuItem(g, c, aCheckIcon, anArrowIcon, background, this.foreground, textIconGap);
	}

}
