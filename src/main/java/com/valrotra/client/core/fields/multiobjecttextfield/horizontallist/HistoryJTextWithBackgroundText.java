/*
 * Text field that paints a gray completion hint right after the typed text. Callers set the full
 * suggestion with setBackgroundText. getBackgroundTail keeps only the part beyond what was typed,
 * and only when the suggestion starts with the typed text, ignoring case. Both painting and
 * getPreferredSize use that tail, so the field widens to show it. The constructor installs a
 * history entry listener that does nothing.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.HistoryAddon;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.GuiTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.List;

public class HistoryJTextWithBackgroundText extends HistoryJText {
	private String backgroundText = "";

	public HistoryJTextWithBackgroundText(AttributeKey key, int columns, String historyContext, String historyLanguage,
			int maxLength, IParameterProvider parameterProvider) {
		super(key, columns, historyContext, historyLanguage, maxLength, parameterProvider);
		this.getHistoryAddon().setHistoryEntryListener(new HistoryAddon.HistoryEntryListener() {
			@Override
			public void selectHistoryValue(Object object) {
			}

			@Override
			public void serverSuggestion(List<ValidValueObject> validValueObjects) {
			}

			@Override
			public ValidValueObject getValidValueObject() {
				return null;
			}
		});
	}

	public void setBackgroundText(String backgroundText) {
		this.backgroundText = backgroundText;
	}

	@Override
	public void paint(Graphics g) {
		// The superclass paints on a copy, so any color or font it sets does not carry over to the
		// hint drawn on g.
		Graphics shape = g.create();
		super.paint(shape);
		if (!getText().isEmpty()) {
			drawBackgroundText(g);
		}
	}

	protected void drawBackgroundText(Graphics g) {
		g.setColor(Color.gray);
		FontMetrics fm = getFontMetrics(getFont());
		String tail = getBackgroundTail();
		g.setFont(getFont());
		// x is the typed text's pixel width, so the hint continues where the text ends; y puts the
		// baseline at the font height minus the maximum descent.
		GuiTools.drawAAString(g, tail, fm.stringWidth(getText()), fm.getHeight() - fm.getMaxDescent());
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		String completeText = getText() + getBackgroundTail();
		int textWidth = getFontMetrics(getFont()).stringWidth(completeText);
		size.width = Math.max(size.width, textWidth + getInsets().left + getInsets().right);
		return size;
	}

	protected String getBackgroundTail() {
		// Example: typed "ab" with hint "Abcdef" gives "cdef"; typed "ax" gives "", so no hint
		// shows.
		if (backgroundText.toLowerCase().startsWith(getText().toLowerCase())) {
			return backgroundText.substring(getText().length(), backgroundText.length());
		} else {
			return "";
		}
	}
}
