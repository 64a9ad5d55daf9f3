package com.valrotra.client.gui.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Drop shadow to the right of and below a view. The shadow corners are filled with the background
 * colour behind the view, so the shadow fades into it.
 */
public class ShadowPopupBorder2 extends AbstractBorder
{
	private static final int SHADOW_SIZE = 5;

	private final Color background;

	public ShadowPopupBorder2(Color background)
	{
		this.background = background;
	}

	@Override
	public Insets getBorderInsets(Component c)
	{
		// Only the bottom and the right take room, so the view itself is not shifted.
		return new Insets(0, 0, SHADOW_SIZE, SHADOW_SIZE);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		insets.top = 0;
		insets.left = 0;
		insets.bottom = SHADOW_SIZE;
		insets.right = SHADOW_SIZE;
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color oldColor = g.getColor();
		int right = x + width - SHADOW_SIZE;
		int bottom = y + height - SHADOW_SIZE;
		// Without a background colour the strips are not cleared first, so whatever lies there
		// shows under the translucent lines.
		if (background != null)
		{
			g.setColor(background);
			g.fillRect(right, y, SHADOW_SIZE, height);
			g.fillRect(x, bottom, width, SHADOW_SIZE);
		}
		// Each step is one pixel further out and lighter; the shadow starts one step in from the
		// top left corners so it looks cast by a light above the view.
		for (int i = 0; i < SHADOW_SIZE; i++)
		{
			// From the inner line to the outer one, alpha runs 60, 48, 36, 24, 12.
			g.setColor(new Color(0, 0, 0, 60 - i * 12));
			g.drawLine(right + i, y + SHADOW_SIZE, right + i, bottom + i);
			// Ending one pixel short leaves the corner pixel to the vertical line alone, so it is
			// not darkened twice.
			g.drawLine(x + SHADOW_SIZE, bottom + i, right + i - 1, bottom + i);
		}
		g.setColor(oldColor);
	}
}
