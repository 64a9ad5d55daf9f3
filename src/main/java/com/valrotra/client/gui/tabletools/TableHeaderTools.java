/*
 * Styles a JLabel used as a table header renderer: left alignment and background, plus, in minimal
 * mode, an optional highlight of one column and a border that draws either gradient lines or a
 * short separator at the right edge. calcGradientForText and scaleColor build the gradient
 * colours: they hold the base colour under the text and blend linearly toward the overlay colour
 * across the remaining width. In minimal mode the renderer's existing border insets are kept as
 * inner empty space, so the parts drawn inside the cell keep their room.
 */
package com.valrotra.client.gui.tabletools;

import com.jidesoft.swing.PartialGradientLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class TableHeaderTools {
	/**
	 * Returns one colour per pixel of width: the first with entries are base, and the rest blend
	 * toward overlay. For example, with=2, width=4, black to white gives rest=2, so the result is
	 * black, black, black, then (127,127,127). When the text fills the width, only {base, overlay}
	 * is returned.
	 */
	public static Color[] calcGradientForText(int with, int width, Color base, Color overlay) {
		Color[] c = {base, overlay};
		if(with >= width) {
			// not much to do more..
			return c;
		}
		c = new Color[width];
		int rest = width - with;
		int i = 0;
		while (i < with) {
			c[i] = base;
			i++;
		}
		int j = 0;
		while (j < rest) {
			c[j+with] = scaleColor(base, overlay, rest, j);
			j++;
		}
		return c;
	}

	public static Color scaleColor(Color base, Color overlay, int rest, int j) {
		// Each channel is base + (overlay − base) / rest × j, truncated. Callers loop j from 0 to
		// rest−1, so rest is positive and the result stops one step short of overlay.
		int r = base.getRed() + (int) (((float)(overlay.getRed() - base.getRed()) / rest) * j);
		int g = base.getGreen() + (int) (((float)(overlay.getGreen() - base.getGreen()) / rest) * j);
		int b = base.getBlue() + (int) (((float)(overlay.getBlue() - base.getBlue()) / rest) * j);
		Color result = new Color(r, g, b);
		System.out.println(result);
		return result;
	}

	public static void configureTableHeaderLabel(JLabel renderer, Color background, final Color foreground, Color headerHighlightBackground, int column, int highlightedTableHeaderIndex, boolean minimalTableHeader, boolean minimalHeaderWithGradient, boolean calculateHeaderHighlightBackground) {
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		renderer.setBackground(background);
		Border border = renderer.getBorder();
		// The renderer must already carry a border, whose insets are read here.
		Insets borderInsets = border.getBorderInsets(renderer);
		final Border filterSortInset = new EmptyBorder(borderInsets.top, borderInsets.left, borderInsets.bottom, borderInsets.right);
		if (minimalTableHeader) {
			Color headerHighlightBg = headerHighlightBackground;
			if (calculateHeaderHighlightBackground) {
				// The derived highlight is the background at 90 percent per channel, truncated:
				// (200, 220, 240) becomes (180, 198, 216).
				float factor = 0.9f;
				int red = (int) (background.getRed() * factor);
				int green = (int) (background.getGreen() * factor);
				int blue = (int) (background.getBlue() * factor);
				headerHighlightBg = new Color(red, green, blue);
			}
			// Only the column whose index matches is highlighted; an index of -1 matches no
			// column.
			if (column == highlightedTableHeaderIndex) {
				renderer.setBackground(headerHighlightBg);
			}
			if (minimalHeaderWithGradient) {
				Color baseGradientColor = Color.lightGray;
				// Text width is estimated at 7 pixels per character rather than measured; a 10
				// character title gives 70 pixels of base colour before the blend starts.
				final int textWidth = renderer.getText().length()*7;
				final int labelWidth = renderer.getWidth();
				new Border(){
					public void paintBorder(Component c, Graphics g, int x, int y,
					                        int width,
					                        int height) {
						g.setColor(Color.lightGray);
						for(int i=0; i<textWidth; i++) {
							g.drawLine(x+i, height-1, x+i, height-1);
						}
						int rest = width-textWidth;
						for(int i=0; i<rest; i++) {
							g.setColor(TableHeaderTools.scaleColor(Color.lightGray, Color.white, rest, i));
							g.drawLine(x+i+textWidth, height-1, x+i+textWidth, height-1);
						}
					}

					public Insets getBorderInsets(Component c) {
						return new Insets(0, 0,0,0);
					}

					public boolean isBorderOpaque() {
						return true;
					}
				};
				// This holds one colour per pixel of the label's current width.
				Color[] horrBorder1 = calcGradientForText(textWidth, labelWidth, baseGradientColor, Color.white);
				PartialGradientLineBorder partialGradientLineBorder = new PartialGradientLineBorder(horrBorder1, 1, 2);
				PartialGradientLineBorder partialGradientLineBorder2 = new PartialGradientLineBorder(new Color[]{Color.white, baseGradientColor}, 1, 4);
				renderer.setForeground(foreground);
				// The nesting, from outside in, is the two gradient borders, 2 pixels of left
				// padding, then the original insets.
				renderer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(partialGradientLineBorder, partialGradientLineBorder2), BorderFactory.createEmptyBorder(0, 2, 0, 0)), filterSortInset));
			} else {
				Border halfBorder = new Border() {
					public void paintBorder(Component c, Graphics g, int x, int y,
					                        int width,
					                        int height) {
						g.setColor(foreground);
						// The separator spans the middle half of the cell height: in a 24 pixel
						// cell it runs from y+6 to y+18 in the rightmost pixel column.
						int offset = height / 4;
						g.drawLine(x + width - 1, y + offset, x + width - 1, y + height - offset);
					}

					public Insets getBorderInsets(Component c) {
						return new Insets(0, 0, 0, 0);
					}

					public boolean isBorderOpaque() {
						return true;
					}
				};
				// The separator border adds no insets, so the content is offset only by 3 pixels
				// of left padding plus the original insets.
				renderer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(halfBorder, BorderFactory.createEmptyBorder(0, 3, 0, 0)), filterSortInset));
			}
		}
	}
}
