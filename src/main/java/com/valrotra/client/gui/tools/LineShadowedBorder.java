package com.valrotra.client.gui.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

public class LineShadowedBorder extends LineBorder {
	private Insets insets = null;
	private boolean borderShadow;

	// needed for textfield hilights
	public LineShadowedBorder(Color colorHilight, int thickness, Insets _myInsets) {
		// NO rounderCorner or that will cause the selected border around the textarea
		// to overshadow the textareas wrapper which will ultimately cause us to
		// loose
		// the bottom border of the wrapper
		super(colorHilight, thickness, false);
		if (_myInsets == null) {
			// Without explicit insets the border reserves its thickness on every side.
			insets = new Insets(thickness, thickness, thickness, thickness);
		} else {
			insets = _myInsets;
		}
	}

	@Override
	public Insets getBorderInsets(final Component c) {
		// For text components the margin is added on top of the border insets, so text keeps its
		// own padding inside the highlight; the result is a new object each call.
		if (c instanceof JTextComponent) {
			final Insets i = ((JTextComponent) c).getMargin();
			return new Insets(insets.top + i.top, insets.left + i.left, insets.bottom + i.bottom,
					insets.right + i.right);
		}
		// The shared insets object is returned as is, so a caller that changes it changes this
		// border.
		return insets;
	}

	@Override
	public Insets getBorderInsets(final Component c, final Insets insets) {
		return getBorderInsets(c);
	}

	@Override
	public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width,
			final int height) {
		if (borderShadow) {
			// The gradient is painted first so the line border drawn after it stays visible on
			// top.
			GUIToolkit.getInstance().paintBackgroundGradient(x, y, width, height, (Graphics2D) g);
		}
		super.paintBorder(c, g, x, y, width, height);
	}

	public void setBorderShadow(final boolean _borderShadow) {
		this.borderShadow = _borderShadow;
	}

	public void setInsets(final Insets _insets) {
		insets = _insets;
	}
}
