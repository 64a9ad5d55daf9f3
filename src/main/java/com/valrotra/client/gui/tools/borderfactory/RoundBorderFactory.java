/*
 * Builds RoundBorder instances for each interaction state. Arc width, arc height, thickness, the
 * shadow flag and the fallback insets come from BorderSettings for the given context and locale.
 * The color comes from the BorderSettings.Colors constant chosen by each public method. Those
 * methods differ only in that constant and ignore the component argument, and every call creates a
 * new border.
 */
package com.valrotra.client.gui.tools.borderfactory;

import com.valrotra.client.gui.tools.RoundBorder;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Round borders factory
 *
 */
class RoundBorderFactory extends AbstractBorderFactory  {

	/**
	 * Arc width and height set the corner rounding; all values are queried on each call rather
	 * than kept on the factory.
	 */
	private RoundBorder createRoundBorder (IGuiContext context, ILocal local, BorderSettings.Colors borderColor, Insets preferredInsets) {
		int arcWidth = BorderSettings.MiscellaneousInts.ARC_WIDTH.getValue(context, local); 
		int arcHeight = BorderSettings.MiscellaneousInts.ARC_HEIGHT.getValue(context, local); 
		int thickness = BorderSettings.MiscellaneousInts.THICKNESS.getValue(context, local); 
		Color color = borderColor.getColor(context, local); 
		boolean shadow = BorderSettings.Flags.SHADOW.isSet(context, local); 
		// When preferredInsets is null the configured insets are used; otherwise the caller's
		// insets are used unchanged.
		Insets insets = preferredInsets == null ? BorderSettings.Insets.getInsets(context, local) : preferredInsets;
		// The argument order differs from LineShadowedBorder: the arcs come first, then color and
		// insets, and thickness comes last.
		RoundBorder border = new RoundBorder (arcWidth, arcHeight, color, insets, thickness);
		// The shadow flag is set separately because the constructor does not take it.
		border.setBorderShadow(shadow);
		return border;
	}
	
	@Override
	public Border createDefaultBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createRoundBorder (context, local, BorderSettings.Colors.DEFAULT, preferredInsets);
	}

	@Override
	public Border createFocusedBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createRoundBorder (context, local, BorderSettings.Colors.FOCUSED, preferredInsets);
	}

	@Override
	public Border createMouseOverBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createRoundBorder (context, local, BorderSettings.Colors.MOUSEOVER, preferredInsets);
	}

	@Override
	public Border createFocusMouseOverBorder(IGuiContext context, ILocal local, JComponent component, Insets preferedInsets) {
		return createRoundBorder (context, local, BorderSettings.Colors.FOCUSED_MOUSEOVER, preferedInsets);
	}

	@Override
	public Border createErrorBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createRoundBorder (context, local, BorderSettings.Colors.ERROR, preferredInsets);
	}

}
