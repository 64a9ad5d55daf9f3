/*
 * Replaces the Metal check box's default icon with a 13-pixel box painted by hand. The box is
 * filled, outlined in the look-and-feel's check box text colour (or its disabled text colour), and
 * given a tick when the button's model is selected. The icon holds no state; everything it paints
 * is read from the component handed to paintIcon.
 */
package com.valrotra.client.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalCheckBoxUI;

/**
 * Metal check box whose box is filled with the colour of the "iconColor" client property, so a
 * check box that is not opaque still shows a box in the configured colour.
 */
public class ExtMetalCheckBoxUI extends MetalCheckBoxUI
{
	private static final int ICON_SIZE = 13;

	private final Icon icon = new CheckIcon();

	@Override
	public Icon getDefaultIcon()
	{
		return icon;
	}

	private static class CheckIcon implements Icon
	{
		@Override
		public int getIconWidth()
		{
			return ICON_SIZE;
		}

		@Override
		public int getIconHeight()
		{
			return ICON_SIZE;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// Assumes the icon is only painted for buttons; any other component makes this cast
			// throw.
			AbstractButton button = (AbstractButton) c;
			Object iconColor = button.getClientProperty("iconColor");
			// A client property that is not a Color is ignored. If the background is null too, the
			// box is left unfilled.
			Color fill = (iconColor instanceof Color) ? (Color) iconColor : c.getBackground();
			boolean enabled = button.isEnabled();
			// Paints on a copy, so the antialiasing hint and colours do not leak into the caller's
			// Graphics; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (fill != null)
			{
				g2.setColor(fill);
				// A width of ICON_SIZE - 1 = 12 makes drawRect cover pixels x to x+12, which is 13
				// pixels and matches getIconWidth.
				g2.fillRect(x, y, ICON_SIZE - 1, ICON_SIZE - 1);
			}
			// UIManager returns null for an unset key, hence the grey fallback.
			Color border = UIManager.getColor(enabled ? "CheckBox.foreground" : "CheckBox.disabledText");
			g2.setColor(border != null ? border : Color.GRAY);
			g2.drawRect(x, y, ICON_SIZE - 1, ICON_SIZE - 1);
			if (button.getModel().isSelected())
			{
				g2.setColor(enabled ? c.getForeground() : Color.GRAY);
				// Tick points (3,6), (5,9) and (10,3) are relative to the box. The second polyline
				// repeats them one pixel lower to make the stroke two pixels thick.
				int[] xs = { x + 3, x + 5, x + 10 };
				int[] ys = { y + 6, y + 9, y + 3 };
				g2.drawPolyline(xs, ys, 3);
				g2.drawPolyline(xs, new int[] { ys[0] + 1, ys[1] + 1, ys[2] + 1 }, 3);
			}
			g2.dispose();
		}
	}
}
