package com.valrotra.client.gui.tools;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel whose background runs from the left colour to the right colour. Without both colours it
 * paints like a plain panel.
 */
public class HorizontalGradientPanel extends JPanel
{
	private Color left;
	private Color right;

	public HorizontalGradientPanel(LayoutManager layout)
	{
		super(layout);
	}

	public void setLeft(Color left)
	{
		this.left = left;
		repaint();
	}

	public void setRight(Color right)
	{
		this.right = right;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// A panel that is not opaque also skips the gradient, so what lies behind it shows
		// through.
		if (left == null || right == null || !isOpaque())
		{
			super.paintComponent(g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// The gradient spans the current width, so it stretches when the panel is resized.
		g2.setPaint(new GradientPaint(0, 0, left, getWidth(), 0, right));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
