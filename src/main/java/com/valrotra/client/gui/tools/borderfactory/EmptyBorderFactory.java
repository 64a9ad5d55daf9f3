/*
 * Supplies borders that keep the look-and-feel appearance. Each state-specific factory method
 * returns the component's current border, and only the default border is looked up in UIManager,
 * for text and combo components. installBorder puts that default border on the parent and, for a
 * text component, adds padding equal to the text margin. uninstallBorder does nothing, and the
 * class has no fields, so reset has nothing to release.
 */
package com.valrotra.client.gui.tools.borderfactory;

import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * Empty borders installer
 *
 */
class EmptyBorderFactory implements IBorderFactory {

	@Override public void reset() {}
	
	@Override
	public void installBorder (IGuiContext context, ILocal local, JComponent parent, Insets preferedInsets, JComponent... components) {
		// only the first component decides the border of the parent
		for (JComponent component : components) {
			// Both branches return, so only the first element is ever examined; with an empty
			// array the loop body never runs and the parent's border is left as it was.
			Border border = createDefaultBorder(context, local, component, preferedInsets);
			if (component instanceof JTextComponent) {
				Insets margin = ((JTextComponent) component).getMargin();
				// The look-and-feel border is drawn outside and the text margin becomes inner
				// padding on the parent; for example, a margin of (2,3,2,3) gives an inner empty
				// border of 2 top, 3 left, 2 bottom and 3 right.
				Border b = BorderFactory.createCompoundBorder(
						border, 
						BorderFactory.createEmptyBorder(margin.top, margin.left, margin.bottom, margin.right)
						);
				parent.setBorder(b);
				return ;
			}
			parent.setBorder(border);
			return ;
		}
	}
	
	@Override
	public void uninstallBorder (IGuiContext context, ILocal local, JComponent parent, JComponent component) {
		return;
	}

	@Override
	public Border createDefaultBorder(IGuiContext context, ILocal local, JComponent component, Insets preferedInsets) {
		if (component instanceof JTextComponent) {
			return UIManager.getBorder("TextField.border");
		} else if (component instanceof JComboBox) {
			return UIManager.getBorder("ComboBox.border");
		}
		
		// Components that are neither text nor combo keep the border they already have, which may
		// be null.
		return component.getBorder();
	}

	/**
	 * The error, focused, focused mouse-over and mouse-over variants all return the existing
	 * border, so a change of state shows no visible border change.
	 */
	@Override
	public Border createErrorBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return component.getBorder();
	}

	@Override
	public Border createFocusMouseOverBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return component.getBorder();
	}


	@Override
	public Border createFocusedBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return component.getBorder();
	}


	@Override
	public Border createMouseOverBorder(IGuiContext context, ILocal local, JComponent component, Insets preferredInsets) {
		return component.getBorder();
	}

}
