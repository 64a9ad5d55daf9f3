/*
 * Paints a flat Swing scroll bar with a fixed thickness and a rounded thumb, with all colours
 * fixed once in the constructor. getPreferredSize sets the thickness, and the two button factories
 * hand out zero-size buttons when buttons are off. paintTrack fills the background and can draw
 * one border line. paintThumb chooses between the gradient, the highlight colour, the base colour
 * and the foreground. It reads the highlight state from the inherited isDragging flag and from
 * isThumbRollover, so the thumb changes only when Swing repaints it.
 */
package com.valrotra.client.gui.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Flat scroll bar with a rounded thumb. While the mouse is over the thumb or it is dragged, the
 * thumb is painted with the four highlight colours across its width. Without buttons the arrows
 * take no space.
 */
public class ECSScrollBarUI extends BasicScrollBarUI
{
	/**
	 * Evenly spaced stops, one for each of the four gradient colours; LinearGradientPaint needs as
	 * many fractions as colours, rising strictly.
	 */
	private static final float[] HIGHLIGHT_FRACTIONS = { 0f, 0.33f, 0.66f, 1f };

	private final boolean showButtons;
	private final int size;
	private final Color thumb;
	private final Color thumbHighlight;
	private final Color[] highlightGradient;
	private final Color trackBorder;

	/**
	 * Scroll bar in the colours of the current look and feel, without buttons.
	 */
	public ECSScrollBarUI()
	{
		// Passing null highlights turns the gradient off, so a hovered thumb uses
		// ScrollBar.thumbHighlight; any of these look and feel colours may be null, and the paint
		// methods fall back from that.
		this(false, 10, UIManager.getColor("ScrollBar.thumb"), UIManager.getColor("ScrollBar.thumbHighlight"), null, null, null, null,
				UIManager.getColor("ScrollBar.track"));
	}

	public ECSScrollBarUI(boolean showButtons, int size, Color thumb, Color thumbHighlight, Color highlight1, Color highlight2,
			Color highlight3, Color highlight4, Color trackBorder)
	{
		this.showButtons = showButtons;
		this.size = size;
		this.thumb = thumb;
		this.thumbHighlight = thumbHighlight;
		this.trackBorder = trackBorder;
		// The gradient is used only when all four colours are set.
		this.highlightGradient = (highlight1 == null || highlight2 == null || highlight3 == null || highlight4 == null) ? null
				: new Color[] { highlight1, highlight2, highlight3, highlight4 };
	}

	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		Dimension preferred = super.getPreferredSize(c);
		// Only the thickness is replaced: a vertical bar with size 10 gets width 10 and keeps the
		// inherited preferred height.
		return (scrollbar.getOrientation() == JScrollBar.VERTICAL) ? new Dimension(size, preferred.height)
				: new Dimension(preferred.width, size);
	}

	@Override
	protected JButton createDecreaseButton(int orientation)
	{
		return showButtons ? super.createDecreaseButton(orientation) : createEmptyButton();
	}

	@Override
	protected JButton createIncreaseButton(int orientation)
	{
		return showButtons ? super.createIncreaseButton(orientation) : createEmptyButton();
	}

	private static JButton createEmptyButton()
	{
		JButton button = new JButton();
		// Zero in preferred, minimum and maximum size, so the layout gives the arrow no room;
		// without focus it also drops out of focus traversal.
		Dimension zero = new Dimension(0, 0);
		button.setPreferredSize(zero);
		button.setMinimumSize(zero);
		button.setMaximumSize(zero);
		button.setFocusable(false);
		return button;
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
	{
		g.setColor(c.getBackground());
		g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
		if (trackBorder != null)
		{
			g.setColor(trackBorder);
			// The line marks the leading edge of the track: the left edge when vertical, the top
			// edge when horizontal; the -1 keeps its end inside the bounds.
			if (scrollbar.getOrientation() == JScrollBar.VERTICAL)
			{
				g.drawLine(trackBounds.x, trackBounds.y, trackBounds.x, trackBounds.y + trackBounds.height - 1);
			}
			else
			{
				g.drawLine(trackBounds.x, trackBounds.y, trackBounds.x + trackBounds.width - 1, trackBounds.y);
			}
		}
	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
	{
		// A disabled bar shows only its track.
		if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
		{
			return;
		}
		// A copy, so the antialiasing hint and the paint don't stay on the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The thumb is inset two pixels on every side: 10 by 40 bounds give a 6 by 36 thumb.
		int x = thumbBounds.x + 2;
		int y = thumbBounds.y + 2;
		int width = thumbBounds.width - 4;
		int height = thumbBounds.height - 4;
		boolean vertical = scrollbar.getOrientation() == JScrollBar.VERTICAL;
		// With the arc equal to the shorter side, the ends are half circles: 6 by 36 gives arc 6.
		int arc = Math.min(width, height);
		boolean highlighted = isDragging || isThumbRollover();
		// The size check keeps the gradient's start and end points apart, which
		// LinearGradientPaint requires.
		if (highlighted && highlightGradient != null && width > 0 && height > 0)
		{
			// The gradient runs across the thumb, so every part along it looks the same.
			g2.setPaint(vertical ? new LinearGradientPaint(x, 0, x + width, 0, HIGHLIGHT_FRACTIONS, highlightGradient)
					: new LinearGradientPaint(0, y, 0, y + height, HIGHLIGHT_FRACTIONS, highlightGradient));
		}
		else
		{
			// Hover colour when highlighted and set, else the base thumb colour, else the
			// component's foreground.
			g2.setColor(highlighted && thumbHighlight != null ? thumbHighlight : thumb != null ? thumb : c.getForeground());
		}
		g2.fillRoundRect(x, y, width, height, arc, arc);
		g2.dispose();
	}
}
