package com.valrotra.client.gui.tools.borderfactory;

import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Insets;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * This class manages several IBorderFactory implementations to create Borders (to handle DEFAULT, FOCUS, MOUSEOVER, FOCUS_MOUSEOVER and
 * ERROR states) for JComponents. These borders are attached with a BorderFocusMouseListener that updates the borders if necessary.
 */
public class BorderManager
	{
	/**
	 * Keys are the border class names read from the border settings; an unknown name yields a null
	 * factory.
	 */
	private static final HashMap<String, IBorderFactory> factories;

	static
		{
		factories = new HashMap<>(4);
		factories.put("roundborder", new RoundBorderFactory());
		factories.put("lineborder", new LineBorderFactory());
		factories.put("uidefault", new EmptyBorderFactory());
		}

	private BorderManager()
		{
		super();
		}

	/**
	 * Returns the used border factory for the given local.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @return the border factory
	 */
	public static IBorderFactory getBorderFactory(final IGuiContext context, final ILocal local)
		{
		// Without a context no settings can be read, so the UI-default factory is used.
		if (context == null) { return factories.get("uidefault"); }
		else { return factories.get(BorderSettings.getClass(context, local)); }
		}

	/**
	 * Register an IBorderFactory at this manager under the given name. An IBorderFactory already registered under the given name
	 * will be replaced.
	 *
	 * @param name border class
	 * @param factory IBorderFactory
	 */
	public static void registerBorderFactory(final String name, final IBorderFactory factory)
		{
		// Replaces any factory under the same name, including the built-in ones.
		factories.put(name, factory);
		}

	/**
	 * Creates the default border with no insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createDefaultBorder(final IGuiContext context, final ILocal local, final JComponent component)
		{
		return getBorderFactory(context, local).createDefaultBorder(context, local, component, null);
		}

	/**
	 * Creates the default border with the given insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createDefaultBorder(final IGuiContext context, final ILocal local, final JComponent component, final Insets preferredInsets)
		{
		return getBorderFactory(context, local).createDefaultBorder(context, local, component, preferredInsets);
		}

	/**
	 * Creates the error border with no insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createErrorBorder(final IGuiContext context, final ILocal local, final JComponent component)
		{
		return getBorderFactory(context, local).createErrorBorder(context, local, component, null);
		}

	/**
	 * Creates the error border with the given insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createErrorBorder(final IGuiContext context, final ILocal local, final JComponent component, final Insets preferredInsets)
		{
		return getBorderFactory(context, local).createErrorBorder(context, local, component, preferredInsets);
		}

	/**
	 * Creates the focusedMouseover border with no insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createFocusMouseOverBorder(final IGuiContext context, final ILocal local, final JComponent component)
		{
		return getBorderFactory(context, local).createFocusMouseOverBorder(context, local, component, null);
		}

	/**
	 * Creates the onFocusedMouseover border with the given insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createFocusMouseOverBorder(final IGuiContext context, final ILocal local, final JComponent component, final Insets preferredInsets)
		{
		return getBorderFactory(context, local).createFocusMouseOverBorder(context, local, component, preferredInsets);
		}

	/**
	 * Creates the focused border with no insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createFocusedBorder(final IGuiContext context, final ILocal local, final JComponent component)
		{
		return getBorderFactory(context, local).createFocusedBorder(context, local, component, null);
		}

	/**
	 * Creates the focused border with the given insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createFocusedBorder(final IGuiContext context, final ILocal local, final JComponent component, final Insets preferredInsets)
		{
		return getBorderFactory(context, local).createFocusedBorder(context, local, component, preferredInsets);
		}

	/**
	 * Creates the onMouseover border with no insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createMouseOverBorder(final IGuiContext context, final ILocal local, final JComponent component)
		{
		return getBorderFactory(context, local).createMouseOverBorder(context, local, component, null);
		}

	/**
	 * Creates the onMouseover border with the given insets.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component for that the border should be created
	 * @return a new border
	 */
	public static Border createMouseOverBorder(final IGuiContext context, final ILocal local, final JComponent component, final Insets preferredInsets)
		{
		return getBorderFactory(context, local).createMouseOverBorder(context, local, component, preferredInsets);
		}

	/**
	 * Installs these listener at the given component. First the default border will be shown. On mouse over and focus gained event, the created border will
	 * be applied.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component to track the events and to change the border on
	 */
	public static void installBorder(final IGuiContext context, final ILocal local, final JComponent component)
		{
		// The component is both the target and the only tracked source.
		getBorderFactory(context, local).installBorder(context, local, component, null, component);
		}

	/**
	 * Installs these listener at the given component with given insets. First the default border will be shown. On mouse over and focus gained event, the
	 * created border will be applied.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param component component to track the events and to change the border on
	 * @param preferredInsets insets (null to use default insets)
	 */
	public static void installBorder(final IGuiContext context, final ILocal local, final JComponent component, final Insets preferredInsets)
		{
		getBorderFactory(context, local).installBorder(context, local, component, preferredInsets, component);
		}

	/**
	 * Installs these listener at one or more sources. First the default border will be shown. On mouse over and focus gained event, the created border will
	 * be applied.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param target changes the border on the given sources
	 * @param source source to track the events
	 */
	public static void installBorder(final IGuiContext context, final ILocal local, final JComponent target, final JComponent... source)
		{
		// A null inset tells the factory to use its default insets.
		getBorderFactory(context, local).installBorder(context, local, target, null, source);
		}

	/**
	 * Installs these listener at one or more sources. First the default border will be shown. On mouse over and focus gained event, the created border will
	 * be applied.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param target changes the border on the given sources
	 * @param preferredInsets insets (null to use default insets)
	 * @param source source to track the events
	 */
	public static void installBorder(final IGuiContext context, final ILocal local, final JComponent target, final Insets preferredInsets, final JComponent... source)
		{
		getBorderFactory(context, local).installBorder(context, local, target, preferredInsets,source);
		}

	/**
	 * Removes the listener at the given sources.
	 *
	 * @param context gui context
	 * @param local gui local
	 * @param source source to track the events
	 * @param target changes the border on the given source
	 */
	public static void uninstallBorder(final IGuiContext context, final ILocal local, final JComponent target, final JComponent source)
		{
		getBorderFactory(context, local).uninstallBorder(context, local, target, source);
		}

	/**
	 * Tells this manager to release its installations if necessary and to reset cached values and objects.
	 */
	public static void reset()
		{
		// Registered null values are skipped.
		for (final IBorderFactory iBorderFactory : factories.values())
			{
			if (iBorderFactory != null) { iBorderFactory.reset(); }
			}
		}
	}
