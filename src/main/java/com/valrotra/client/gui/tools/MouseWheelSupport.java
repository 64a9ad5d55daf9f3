package com.valrotra.client.gui.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * Adds mouse wheel support to Swing components by propagating mouse wheel
 * events to JScrollPane parents.
 */
public class MouseWheelSupport {
    /**
     * Marks listeners that are skipped during event propagation
     * Ensures listener isn't double-invoked inside of event propagation
     */
    public interface ExcludeFromMouseWheelEventPropagation {};
	/**
	 * Mouse wheel listener that mimics the default OS behavior with regards
	 * to containment of mouse events.
	 */
	private static final MouseWheelListener WHEEL_LISTENER = new MouseWheelListener() {
		public void mouseWheelMoved(final MouseWheelEvent e) {
			// Default to the component that had the scroll action
			final Component component = e.getComponent();
			// Find the closest parent scroll pane (if one exists).
			Container scrollableParent = component.getParent();
			// if there isn't a parent, return
			while (scrollableParent != null) {
				if (scrollableParent instanceof JScrollPane) {
					// search the scroll pane for mouse wheel listeners that
					// make progress once they catch the scroll event
					if (propagateWheelEvent(e, (JScrollPane) scrollableParent)) return;
					// if there was no progress position-wise, keep looking further up the toolkit
					scrollableParent = scrollableParent.getParent();
				} else {
					// if there wasn't a JScrollPane, keep looking up the toolkit
					scrollableParent = scrollableParent.getParent();
				}
			}
		}

		/** Get the JScrollBar's position **/
		private int getValue(final JScrollBar scrollBar) {
			return scrollBar == null ? -1 : scrollBar.getValue();
		}

		/** Forward the scroll event down the listener stack until there is progress */
		private boolean propagateWheelEvent(final MouseWheelEvent e, final JScrollPane scrollParent) {
			int oldVertical = getValue(scrollParent.getVerticalScrollBar());
			int oldHorizontal = getValue(scrollParent.getHorizontalScrollBar());
			// allow listeners further 'down' the toolkit to respond first
			final MouseWheelListener[] listeners = scrollParent.getMouseWheelListeners();
			for (final MouseWheelListener listener : listeners) {
				if (!listener.equals(WHEEL_LISTENER)&&!(listener instanceof ExcludeFromMouseWheelEventPropagation)) {
					listener.mouseWheelMoved(e);
				}
			}
			// check for further progress on the scroll bars
			int newVertical = getValue(scrollParent.getVerticalScrollBar());
			int newHorizontal = getValue(scrollParent.getHorizontalScrollBar());
			// Progress means either scroll bar moved; a missing bar reads as -1 before and after,
			// so it never counts as progress.
			return newVertical != oldVertical || newHorizontal != oldHorizontal;
		}
	};

	/**
	 * Do not include children
	 */
	public static JComponent add(final JComponent component) {
		return add(component, false);
	}

	/**
	 * Do not include children
	 */
	public static JComponent remove(final JComponent component) {
		return remove(component, false);
	}

	/** Apply all listeners to 'component'. If 'manageChildren' is true they will also be registered */
	public static JComponent add(final JComponent component, final boolean manageChildren) {
		if (manageChildren) {
			addListener(component.getComponents());
		}
		addListener(component);
		return component;
	}

	/** Remove all listeners from 'component'. If 'manageChildren' is true they will also be removed */
	public static JComponent remove(final JComponent component, final boolean manageChildren) {
		if (manageChildren) {
			removeListener(component.getComponents());
		}
		removeListener(component);
		return component;
	}

	private static void addListener(final Component[] components) {
		for (final Component component : components) {
			addListener(component);
			// Recursion goes through every nested container, so manageChildren covers the whole
			// subtree, not just direct children.
			if (component instanceof Container) {
				addListener(((Container) component).getComponents());
			}
		}
	}

	private static void removeListener(final Component[] components) {
		for (final Component component : components) {
			removeListener(component);
			if (component instanceof Container) {
				removeListener(((Container) component).getComponents());
			}
		}
	}

	private static void addListener(final Component component) {
		// Labels, panels and separators get no listener; wheel events on them reach the parent
		// through normal Swing dispatch.
		if (component instanceof JLabel) return;
		if (component instanceof JPanel) return;
		if (component instanceof JSeparator) return;

		// Ensure the listener is only registered once!
		final MouseWheelListener[] mouseWheelListeners = component.getMouseWheelListeners();
		for (final MouseWheelListener mouseWheelListener : mouseWheelListeners) {
			// Already registered!!
			if (mouseWheelListener.equals(WHEEL_LISTENER)) return;
		}

		component.addMouseWheelListener(WHEEL_LISTENER);
	}

	private static void removeListener(final Component component) {
		if (component instanceof JLabel) return;
		if (component instanceof JPanel) return;
		if (component instanceof JSeparator) return;
		component.removeMouseWheelListener(WHEEL_LISTENER);
	}

	/** Is the listener our MouseWheelSupport listener? */
	public static boolean isWheelListener(final MouseWheelListener listener) {
		return listener.equals(WHEEL_LISTENER);
	}
}
