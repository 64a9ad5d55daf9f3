package com.veltaren.client.gui.dialog;

import com.valrotra.client.gui.tools.IFieldHelpSupporter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

/**
 * Text area that shows a help text, in its own colour and optionally italic, while it is empty.
 */
public class HelpSupportingTextArea extends JTextArea implements IFieldHelpSupporter
{
	private JTextArea helpRenderer;

	public HelpSupportingTextArea()
	{
		super();
	}

	@Override
	public void configureFieldHelp(String helpText, Color helpColor, boolean italic)
	{
		// The old renderer is dropped first, so passing a null helpText removes any help text shown
		// before.
		helpRenderer = null;
		if (helpText == null)
		{
			return;
		}
		// A separate text area draws the help text, so it wraps like the area without changing
		// the area's own content.
		helpRenderer = new JTextArea(helpText);
		// Not opaque, so the background painted by super.paint stays visible behind the help text.
		helpRenderer.setOpaque(false);
		helpRenderer.setLineWrap(true);
		helpRenderer.setWrapStyleWord(true);
		helpRenderer.setForeground(helpColor);
		// The font is copied now; later font changes of the area do not reach the help text.
		helpRenderer.setFont(italic ? getFont().deriveFont(Font.ITALIC) : getFont());
		helpRenderer.setBorder(BorderFactory.createEmptyBorder());
	}

	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		// The help text is painted only while the area is empty, shifted by the insets so it lines
		// up with typed text.
		if (helpRenderer != null && (getText() == null || getText().isEmpty()))
		{
			// The renderer has no parent that lays it out, so its size is set on each paint; this
			// makes it wrap at the area's current width.
			helpRenderer.setSize(getWidth() - getInsets().left - getInsets().right, getHeight() - getInsets().top - getInsets().bottom);
			// Drawing goes through a copy of the Graphics, so the translation does not shift
			// anything painted later with g.
			Graphics helpGraphics = g.create();
			helpGraphics.translate(getInsets().left, getInsets().top);
			helpRenderer.paint(helpGraphics);
			helpGraphics.dispose();
		}
	}
}
