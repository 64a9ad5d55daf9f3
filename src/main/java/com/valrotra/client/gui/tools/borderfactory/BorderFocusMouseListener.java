package com.valrotra.client.gui.tools.borderfactory;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * This class encapsules a Border for a given JComponent (called target here). One or more JComponents (called source)
 * are tracked for focus and mouse events; their enabled state decides whether the highlighted borders are shown at the target.
 */
@SuppressWarnings("unchecked")
class BorderFocusMouseListener extends MouseAdapter implements FocusListener
	{
	/**
	 * List of all sources whose events are tracked by this listener.
	 */
	private final WeakReference<JComponent>[] source;
	/**
	 * Receiver of border changes.
	 */
	private final WeakReference<JComponent> target;

	private Border defaultBorder;
	private Border focusedBorder;
	private Border mouseoverBorder;
	private Border focusedMouseoverBorder;
	private Border errorBorder;

	private boolean mouseOver = false;
	private boolean focus = false;

	/**
	 * @param target receiver of border changes
	 * @param source JComponent used to determine whether it's possible for this listener to set the target border
	 */
	public BorderFocusMouseListener(final JComponent target, final JComponent... source)
		{
		assert source != null : "Source can't be null!";
		assert target != null : "Target can't be null!";
		// Sources and target are held weakly so this listener does not keep components alive.
		this.source = new WeakReference[source.length];
		for (int i = 0; i < source.length; i++) { this.source[i] = new WeakReference<JComponent>(source[i]); }
		this.target = new WeakReference<JComponent>(target);

		// Only sources receive events; the target only has its border changed.
		for (final JComponent s : source)
			{
			s.addMouseListener(this);
			s.addFocusListener(this);
			}
		}

	/**
	 * Set the default border.
	 *
	 * @param defaultBorder border
	 */
	public void setDefaultBorder(final Border defaultBorder)
		{
		this.defaultBorder = defaultBorder;
		}

	/**
	 * Set the focused border.
	 *
	 * @param focusedBorder border
	 */
	public void setFocusedBorder(final Border focusedBorder)
		{
		this.focusedBorder = focusedBorder;
		}

	/**
	 * Set the mouseover border.
	 *
	 * @param mouseoverBorder border
	 */
	public void setMouseoverBorder(final Border mouseoverBorder)
		{
		this.mouseoverBorder = mouseoverBorder;
		}

	/**
	 * Set the focusedMouseover border.
	 *
	 * @param focusedMouseoverBorder border
	 */
	public void setFocusedMouseoverBorder(final Border focusedMouseoverBorder)
		{
		this.focusedMouseoverBorder = focusedMouseoverBorder;
		}

	/**
	 * Set the error border.
	 *
	 * @param errorBorder border
	 */
	public void setErrorBorder(final Border errorBorder)
		{
		this.errorBorder = errorBorder;
		}

	@Override
	public void focusGained(final FocusEvent e)
		{
		focus = true;
		final JComponent target = this.target.get();
		if (target != null) { target.setBorder(getBorder(focus, mouseOver)); }
		}

	@Override
	public void focusLost(final FocusEvent e)
		{
		focus = false;
		final JComponent target = this.target.get();
		if (target != null) { target.setBorder(getBorder(focus, mouseOver)); }
		}

	@Override
	public void mouseEntered(final MouseEvent e)
		{
		mouseOver = true;
		final JComponent target = this.target.get();
		if (target != null) { target.setBorder(getBorder(focus, mouseOver)); }
		}

	@Override
	public void mouseExited(final MouseEvent e)
		{
		mouseOver = false;
		final JComponent target = this.target.get();
		if (target != null) { target.setBorder(getBorder(focus, mouseOver)); }
		}

	/**
	 * Highlighted borders require at least one live, enabled source; a disabled or collected
	 * source set yields the default border.
	 */
	private Border getBorder(final boolean focus, final boolean mouseOver)
		{
		boolean sourceEnabled = false;
		for (final WeakReference<JComponent> s : source)
			{
			final JComponent source = s.get();
			sourceEnabled = sourceEnabled || (source != null && source.isEnabled());
			}
		// No focus and no mouse over always gives the default border, whatever the sources' state.
		if (!focus && !mouseOver) { return defaultBorder; }
		if (focus && !mouseOver && sourceEnabled) { return focusedBorder; }
		if (focus && mouseOver && sourceEnabled) { return focusedMouseoverBorder; }
		if (!focus && mouseOver && sourceEnabled) { return mouseoverBorder; }
		// Reached when all sources are disabled or collected.
		return defaultBorder;
		}

	public void uninstall()
		{
		// Sources that were already collected are skipped.
		for (final WeakReference<JComponent> s : source)
			{
			final JComponent source = s.get();
			if (source == null) { continue; }
			source.removeMouseListener(this);
			source.removeFocusListener(this);
			}
		}
	}
