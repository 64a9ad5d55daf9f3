package com.valrotra.client.gui.tools;

import com.valrotra.client.plaf.ExtMetalCheckBoxUI;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Check box UI for table cells: the box is centered in the cell. A subclass can paint an image of
 * its own for a state by returning it from determineImage; for null the box is painted.
 */
public class ECSTableCellCheckBoxUI extends ExtMetalCheckBoxUI
{
	/**
	 * Neither argument is used by this class.
	 */
	public ECSTableCellCheckBoxUI(IGuiContext context, ILocal local)
	{
	}

	@Override
	public void installUI(JComponent c)
	{
		// Centering here places the painted box, and paint uses the same centering for an image.
		super.installUI(c);
		((JCheckBox) c).setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public synchronized void paint(Graphics g, JComponent c)
	{
		Image image = determineImage((JCheckBox) c);
		if (image == null)
		{
			super.paint(g, c);
			return;
		}
		// The image takes the place of the box: box size, centered in the cell.
		Insets insets = c.getInsets();
		int size = getDefaultIcon().getIconHeight();
		// Half the free room goes to each side. For example, a cell 30 wide with no insets and a
		// box of 13 gives x = 8. In a cell smaller than the box the offset is negative and the
		// image overhangs both sides equally.
		int x = insets.left + (c.getWidth() - insets.left - insets.right - size) / 2;
		int y = insets.top + (c.getHeight() - insets.top - insets.bottom - size) / 2;
		g.drawImage(image, x, y, size, size, null);
	}

	/**
	 * The image painted instead of the box, or null to paint the box.
	 */
	public Image determineImage(JCheckBox checkBox)
	{
		return null;
	}
}
