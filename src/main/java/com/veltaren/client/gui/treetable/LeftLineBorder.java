package com.veltaren.client.gui.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/*
 * This class can be used to draw a line on the left side of a component only, leaving off the top, right and bottom.
 */
class LeftLineBorder extends AbstractBorder {
	protected int thickness;
	protected Color lineColor;

	public LeftLineBorder(Color color) {
		this(color, 1, false);
	}

	public LeftLineBorder(Color color, int thickness) {
		this(color, thickness, false);
	}

	public LeftLineBorder(Color color, int thickness, boolean roundedCorners) {
		lineColor = color;
		this.thickness = thickness;
	}

	/**
	 * Paints a single one-pixel line at the left edge whatever the thickness, and puts the
	 * caller's color back afterwards so later painting with the same Graphics is unaffected.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		Color oldColor = g.getColor();
		g.setColor(lineColor);

		g.drawLine(x, y, x, y + height);
		g.setColor(oldColor);
	}

	public Insets getBorderInsets(Component c) {
		// Only the left inset is reserved, equal to thickness, so content is pushed right by that
		// many pixels and the other sides touch the edge.
		return new Insets(0, thickness, 0, 0);
	}

	/**
	 * Fills the given Insets in place instead of allocating, matching the values of the
	 * single-argument form.
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.left = thickness;
		insets.bottom = 0;
		insets.right = 0;
		insets.top = 0;
		return insets;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public int getThickness() {
		return thickness;
	}
}
