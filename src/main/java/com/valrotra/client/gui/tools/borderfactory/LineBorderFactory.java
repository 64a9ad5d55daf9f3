/*
 * Builds LineShadowedBorder instances whose color depends on the interaction state: default,
 * focused, mouse-over, focused mouse-over or error. Thickness, insets and the shadow flag come
 * from BorderSettings for the given context and locale. Each public factory method differs only in
 * the BorderSettings.Colors constant it passes to createLineBorder and ignores the component
 * argument. Every call builds a new border object.
 */
package com.valrotra.client.gui.tools.borderfactory;

import com.valrotra.client.gui.tools.LineShadowedBorder;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
* Line Borders factory
* 

*/
class LineBorderFactory extends AbstractBorderFactory {

	/**
	 * Each setting is queried on every call rather than stored on the factory.
	 */
	private LineShadowedBorder createLineBorder (IGuiContext context, ILocal local, BorderSettings.Colors borderColor, Insets preferredInsets) {
		int thickness = BorderSettings.MiscellaneousInts.THICKNESS.getValue(context, local); 
		Color color = borderColor.getColor(context, local); 
		// A null preferredInsets falls back to the configured BorderSettings insets; a non-null
		// value is used as given, so a caller can override the spacing for one component.
		Insets insets = preferredInsets == null ? BorderSettings.Insets.getInsets(context, local) : preferredInsets;
		boolean shadow = BorderSettings.Flags.SHADOW.isSet(context, local); 
		LineShadowedBorder border = new LineShadowedBorder (color, thickness, insets);
		// The shadow is applied after construction because the constructor takes only color,
		// thickness and insets.
		border.setBorderShadow(shadow);
		return border;
	}

	@Override
	public Border createDefaultBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createLineBorder (context, local, BorderSettings.Colors.DEFAULT, preferredInsets);
	}

	@Override
	public Border createErrorBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createLineBorder (context, local, BorderSettings.Colors.ERROR, preferredInsets);
	}

	@Override
	public Border createFocusMouseOverBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createLineBorder (context, local, BorderSettings.Colors.FOCUSED_MOUSEOVER, preferredInsets);
	}

	@Override
	public Border createFocusedBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createLineBorder (context, local, BorderSettings.Colors.FOCUSED, preferredInsets);
	}

	@Override
	public Border createMouseOverBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return createLineBorder (context, local, BorderSettings.Colors.MOUSEOVER, preferredInsets);
	}
	
}
