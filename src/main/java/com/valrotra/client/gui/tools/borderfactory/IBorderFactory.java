package com.valrotra.client.gui.tools.borderfactory;

import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * A interface to the creation of borders
 *
 */
public interface IBorderFactory {
	/**
	 * @param context the IGuiContext
	 * @param local the locale
	 * @param component the component to put a default border on
	 * @param preferedInsets the preferred insets
	 * @return a default {@link Border}
	 */
	Border createDefaultBorder(IGuiContext context, ILocal local, JComponent component, Insets preferedInsets);
	
	/**
	 * @param context the IGuiContext
	 * @param local the locale
	 * @param component the component to put a focused border on
	 * @param preferedInsets the preferred insets
	 * @return a focused {@link Border}
	 */
	Border createFocusedBorder(IGuiContext context, ILocal local, JComponent component, Insets preferedInsets);
	
	/**
	 * @param context the IGuiContext
	 * @param local the locale
	 * @param component the component to put a error border on
	 * @param preferedInsets the preferred insets
	 * @return a error {@link Border}
	 */
	Border createErrorBorder(IGuiContext context, ILocal local, JComponent component, Insets preferedInsets);
	
	/**
	 * @param context the IGuiContext
	 * @param local the locale
	 * @param component the component to put a mouse over border on
	 * @param preferedInsets the preferred insets
	 * @return a mouse over {@link Border}
	 */
	Border createMouseOverBorder(IGuiContext context, ILocal local, JComponent component, Insets preferedInsets);
	
	
	/**
	 * @param context the IGuiContext
	 * @param local the locale
	 * @param component the component to put a focused and mouse over border on
	 * @param preferedInsets the preferred insets
	 * @return a focused and mouse over {@link Border}
	 */
	Border createFocusMouseOverBorder(IGuiContext context, ILocal local, JComponent component, Insets preferedInsets);
	
	/**
	 * Installs a {@link Border} on the parent and respond to the fact that some components may be contained on the parent.
	 * @param context the IGuiContext
	 * @param local the locale
	 * @param parent the parent to put a border on
	 * @param preferedInsets the preferred insets
	 * @param components the components on it
	 */
	void installBorder(IGuiContext context, ILocal local, JComponent parent, Insets preferedInsets, JComponent... components);
	
	/**
	 * Uninstalls the border on the parent and respond to the fact that a component may be contained on the parent.
	 * @param context the IGuiContext
	 * @param local the locale
	 * @param parent the parent where to remove a border
	 * @param component the component on it
	 */
	public void uninstallBorder(IGuiContext context, ILocal local, JComponent parent, JComponent component);
	
	/**
	 * Release all resources.
	 */
	void reset();
}
