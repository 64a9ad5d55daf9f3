/*
 * Shows a view's display text, optional icon, font and colour, and paints an ellipsis-shortened
 * text when the label is narrower than its text. Each paint also picks the tooltip to show. It is
 * hidden when it only repeats the fully shown text, and prefixed with the full title when the text
 * is cut.
 */
package com.veltaren.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This Label draws the specified view title.
 * If the title does not fit into the visible area, a clipped version is drawn
 * and the full title is made available via the tooltip.
 */
public final class ViewTitleAreaLabel extends JLabel {

    private Rectangle paintIconR = new Rectangle();
    private Rectangle paintTextR = new Rectangle();

    /**
     * Context tooltip captured once in the constructor; every paint derives the shown tooltip from
     * this value.
     */
    private String theTooltip = null;

    public ViewTitleAreaLabel(IView view, ILocal local, boolean revertGradient, int labelAlignment) {
	super();

	this.setText(view.getDisplay());
	if (GuiSettings.isViewTitleShowIcon()) {
	    Icon icon = view.getIcon();
	    this.setIcon(icon);
	}
	ComponentFactory.LABEL.configure(this, view, local);

	theTooltip = view.getContext().getToolTipText();
	this.setToolTipText(view.getContext().getToolTipText());

	if (revertGradient) {
	    this.setHorizontalTextPosition(SwingConstants.LEADING);
	}
	this.setHorizontalAlignment(labelAlignment);

	this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

	this.setForeground(GuiGetter.getColor(view, local, "view-title-foreground"));
	this.setFont(GuiGetter.getFont(view, local, "view-title-font"));
    }

    /**
     * Skips setToolTipText when nothing changed, because paint calls this on every repaint.
     */
    private void updateTooltipText(final String tooltip) {
	if (Objects.equals(tooltip, this.getToolTipText())) {
	    return;
	}
	this.setToolTipText(tooltip);
    }

    @Override
    public void paint(Graphics g) {
	Rectangle clipBounds = g.getClipBounds();
	Dimension size = getSize();
	// The clip reaches the label's right edge, so the full width is drawn and no shortening is
	// needed.
	if (size.width <= clipBounds.x + clipBounds.width) {
	    if (Objects.equals(theTooltip, this.getText())) {
		updateTooltipText(null);
	    } else {
		updateTooltipText(theTooltip);
	    }
	    super.paint(g);
	    return;
	}

	String oldtext = getText();
	FontMetrics fm = getFontMetrics(getFont());

	int width = getWidth();
	int height = getHeight();
	Insets insets = getInsets(null);
	Icon icon = (isEnabled()) ? getIcon() : getDisabledIcon();

	Rectangle paintViewR = new Rectangle();
	paintViewR.x = insets.left;
	paintViewR.y = insets.top;
	// The clip width caps the layout width: a 200-pixel label clipped to 100 pixels with 5-pixel
	// insets lays out into 90 pixels.
	paintViewR.width = Math.min(clipBounds.width, width) - (insets.left + insets.right);
	paintViewR.height = height - (insets.top + insets.bottom);

	// layoutCompoundLabel writes its results into these reused rectangles, so they are zeroed
	// first.
	paintIconR.x = paintIconR.y = paintIconR.width = paintIconR.height = 0;
	paintTextR.x = paintTextR.y = paintTextR.width = paintTextR.height = 0;

	String newText = SwingUtilities.layoutCompoundLabel(this, fm, getText(), icon, getVerticalAlignment(),
		getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), paintViewR,
		paintIconR, paintTextR, getIconTextGap());

	if (Objects.equals(oldtext, newText)) {
	    if (Objects.equals(theTooltip, this.getText())) {
		updateTooltipText(null);
	    } else {
		updateTooltipText(theTooltip);
	    }
	    super.paint(g);
	    return;
	}

	// The text is shortened, so the tooltip carries the full title, followed by the context
	// tooltip when the two differ.
	if (Objects.equals(theTooltip, oldtext)) {
	    updateTooltipText(theTooltip);
	} else {
	    updateTooltipText(oldtext + " - " + theTooltip);
	}

	// The shortened text is set only for this paint and the full title is restored afterwards, so
	// getText keeps returning the full title.
	setText(newText);
	super.paint(g);
	setText(oldtext);
    }
}
