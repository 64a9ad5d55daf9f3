/*
 * Paints a separator as either a supplied image or a line, horizontal or vertical, placed inside
 * fixed insets. The preferred size is the given length along the separator, and across it the
 * insets plus the image or one pixel. With gradient enabled, the line fades from the background
 * colour at each end to the foreground colour in the middle.
 */
package com.valrotra.client.gui.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.Line2D;

import javax.swing.JPanel;

public class SeparatorPanel extends JPanel
{
	private int length;

	private final boolean vertical;

	private Image icon;

	private final Insets insets;

	private final boolean drawIcon;

	private boolean gradient = false;

	public SeparatorPanel(Image icon, Insets insets, int length, boolean vertical)
	{
		this.icon = icon;
		this.insets = insets;
		this.length = length;
		this.vertical = vertical;
		// An icon turns the panel into an image separator, and paintComponent then draws no line.
		this.drawIcon = icon != null;
	}

	public SeparatorPanel(Insets insets, int length, boolean vertical) {
		this.insets = insets;
		this.length = length;
		this.vertical = vertical;
		this.drawIcon = false;
	}

	public void setGradient(boolean gradient) {
		this.gradient = gradient;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension result = new Dimension();
		if (this.vertical)
		{
			int width = insets.left + insets.right;
			if (drawIcon) {
				width += icon.getWidth(this);
			} else {
				// Without an icon, the cross size allows one pixel for the line; for example, a
				// vertical separator with left and right insets of 4 gets width 9.
				width++;
			}
			result.setSize(width, length);
		}
		else
		{
			int height = insets.top + insets.bottom;
			if (drawIcon) {
				height += icon.getHeight(this);
			} else {
				height++;
			}
			result.setSize(length, height);
		}
		return result;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (this.drawIcon)
		{
			this.paintIcon((Graphics2D)g);
		}
		else
		{
			if (this.vertical)
			{
				this.paintVerticalLine((Graphics2D)g);
			}
			else
			{
				this.paintHorizontalLine((Graphics2D)g);
			}
		}
	}

	private void paintVerticalLine(Graphics2D g)
	{
		// Centres the line between the insets: a width of 9 with insets 4 and 4 gives 4 + 1 / 2 =
		// 4 in integer division.
		int xPosition = insets.left + (this.getWidth() - insets.left - insets.right) / 2;
		if (gradient)
		{
			Color background = this.getBackground();
			Color foreground = this.getForeground();
			int heightForDrawing = this.getHeight() - insets.top - insets.bottom;
		    // Two gradients split the line at its midpoint, going from background to foreground
		    // over the top half and back to background over the bottom half.
		    GradientPaint bgBackgroundToLightGray = new GradientPaint(xPosition, insets.top, background, xPosition, insets.top + (heightForDrawing / 2F), foreground);
		    GradientPaint bgLightGrayBackground = new GradientPaint(xPosition, insets.top + (heightForDrawing / 2F), foreground, xPosition, insets.top + heightForDrawing, background);
		    g.setPaint(bgBackgroundToLightGray);
		    g.draw(new Line2D.Float(xPosition, insets.top, xPosition, insets.top + (heightForDrawing / 2F)));
		    g.setPaint(bgLightGrayBackground);
		    g.draw(new Line2D.Float(xPosition, insets.top + (heightForDrawing / 2F), xPosition, insets.top + heightForDrawing));
		}
		else
		{
			g.setColor(this.getForeground());
			g.drawLine(xPosition, insets.top, xPosition, getHeight() - insets.bottom);
		}
	}

	private void paintHorizontalLine(Graphics2D g)
	{
		int yPosition = insets.top + (this.getHeight() - insets.top - insets.bottom) / 2;
		if (gradient)
		{
			Color background = this.getBackground();
			Color foreground = this.getForeground();
			int widthForDrawing = this.getWidth() - insets.left - insets.right;
		    // Uses the same two-half gradient as the vertical case, along x from the left inset to
		    // the width minus the right inset.
		    GradientPaint bgBackgroundToLightGray = new GradientPaint(insets.left, yPosition, background, insets.left + (widthForDrawing / 2F), yPosition, foreground);
		    GradientPaint bgLightGrayBackground = new GradientPaint(insets.left + (widthForDrawing / 2F), yPosition, foreground, insets.left + widthForDrawing, yPosition, background);
		    g.setPaint(bgBackgroundToLightGray);
		    g.draw(new Line2D.Float(insets.left, yPosition, insets.left + (widthForDrawing / 2F), yPosition));
		    g.setPaint(bgLightGrayBackground);
		    g.draw(new Line2D.Float(insets.left + (widthForDrawing / 2F), yPosition, insets.left + widthForDrawing, yPosition));
		}
		else
		{
			g.setColor(this.getForeground());
			g.drawLine(insets.left, yPosition, getWidth() - insets.right, yPosition);
		}
	}

	private void paintIcon(Graphics2D g)
	{
		// The image is drawn at its natural size from the top-left inset corner, with the panel
		// passed as the image observer.
		g.drawImage(this.icon, insets.left, insets.top, this);
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
