/*
 * Supplies the shared install, uninstall and reset logic for border factories, while subclasses
 * supply the five border creators. installBorder puts the default border on the target at once. It
 * then builds one BorderFocusMouseListener holding all five borders and maps that listener under
 * the target and under each source. uninstallBorder looks the listener up by target and by source,
 * detaches it and drops those entries. reset only clears the map.
 */
package com.valrotra.client.gui.tools.borderfactory;

import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Insets;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * This class provides common implementations of IBorderFactory and generically
 * install a BorderFocusMouseListener at the given component to provide
 * DEFAULT, FOCUS, MOUSEOVER, FOCUS_MOUSEOVER and ERROR border states.
 */
abstract class AbstractBorderFactory implements IBorderFactory
	{
	/**
	 * Weak keys let a component be collected while it is still mapped, since the listener value
	 * holds components only through weak references.
	 */
	private final Map<JComponent, BorderFocusMouseListener> installations;

	public AbstractBorderFactory()
		{
		installations = new WeakHashMap<>();
		}

	@Override
	public void installBorder(
		final IGuiContext context,
		final ILocal local,
		final JComponent target,
		final Insets preferredInsets,
		final JComponent... source)
		{
		final Border defaultBorder = createDefaultBorder(context, local, target ,preferredInsets);
		target.setBorder(defaultBorder);

		final BorderFocusMouseListener listener = new BorderFocusMouseListener(target, source);
		listener.setDefaultBorder(defaultBorder);
		listener.setErrorBorder(createErrorBorder(context, local, target, preferredInsets));
		listener.setFocusedBorder(createFocusedBorder(context, local, target, preferredInsets));
		listener.setFocusedMouseoverBorder(createFocusMouseOverBorder(context, local, target, preferredInsets));
		listener.setMouseoverBorder(createMouseOverBorder(context, local, target, preferredInsets));

		// The single-component overloads of BorderManager pass the target as its own source, so
		// this put and the loop store the same listener under one key. A second install on the
		// same component replaces the entry with the new listener.
		installations.put(target, listener);
		for (final JComponent s : source) { installations.put(s, listener); }
		}

	@Override
	public void uninstallBorder(final IGuiContext context, final ILocal local, final JComponent target, final JComponent source)
		{
		final BorderFocusMouseListener targetListener = installations.get(target);
		if (targetListener != null)
			{
			targetListener.uninstall();
			installations.remove(target);
			}
		// If source is the same object as target, its entry was already removed above, so this
		// lookup returns null. For distinct components that share one listener, uninstall runs
		// twice, and AWT ignores removing a listener that is no longer registered.
		final BorderFocusMouseListener sourceListener = installations.get(source);
		if (sourceListener != null)
			{
			sourceListener.uninstall();
			installations.remove(source);
			}
		}

	@Override
	public void reset()
		{
		installations.clear();
		}
	}
