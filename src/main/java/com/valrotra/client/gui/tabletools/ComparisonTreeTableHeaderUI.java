package com.valrotra.client.gui.tabletools;

import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicSortableTableHeaderUI;
import com.jidesoft.plaf.basic.BasicSortableTableHeaderUIDelegate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.table.JTableHeader;

public class ComparisonTreeTableHeaderUI extends BasicSortableTableHeaderUI {

	/**
	 * This static method creates the UI object for the given JComponent c.
	 * The UI object responsible for managing the JComponent c’s GUI.
	 *
	 * @param c A JComponent subclass for which L&F-specific UI object needs to be created.
	 * @return Returns the UI object for the given target component.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static ComponentUI createUI(JComponent c) {
		// Returns a plain BasicSortableTableHeaderUI, not this class, since this class needs
		// colors and flags that createUI has no way to supply.
		return new BasicSortableTableHeaderUI();
	}

	/**
	 * Creates a new ComparisonTreeTableHeaderUI object.
	 */
	public ComparisonTreeTableHeaderUI(Color background, Color foreground, Color headerHighlightBackground, boolean isMinimalTableHeader, boolean isMinimalHeaderWithGradient, boolean calculateHeaderHighlightBackground) {
		super();
		this.background = background;
		this.foreground = foreground;
		this.highlightBackground = headerHighlightBackground;
		this.minimalTableHeader = isMinimalTableHeader;
		this.minimalHeaderWithGradient = isMinimalHeaderWithGradient;
		this.calculateHeaderHighlightBackground = calculateHeaderHighlightBackground;
	}

	/**
	 * Renders every header label with this UI's colors and highlights the column stored under the
	 * "columnUnderMouse" client property.
	 */
	private class ComparisonTreeTableHeaderUIDelegate extends BasicSortableTableHeaderUIDelegate {

		public ComparisonTreeTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
			super(header, rendererPane);
		}

		@Override
		protected void customizeRendererComponent(Component renderer, int row, int columns, Rectangle rectangle) {
			super.customizeRendererComponent(renderer, row, columns, rectangle);
			if (renderer instanceof JLabel) {
				JLabel label = (JLabel) renderer;
				// Made opaque so the background set by configureTableHeaderLabel is actually
				// painted.
				label.setOpaque(true);
				Object prob = header.getClientProperty("columnUnderMouse");
				// With -1, no column index can match, so nothing is highlighted while the property
				// is absent or is not an Integer.
				int highlightIndex = -1;
				if (prob instanceof Integer) {
					highlightIndex = ((Integer) prob).intValue();
				}
				TableHeaderTools.configureTableHeaderLabel(label, background, foreground, highlightBackground, columns, highlightIndex, minimalTableHeader, minimalHeaderWithGradient, calculateHeaderHighlightBackground);
			}
		}
	}

	/**
	 * The hook to create a new com.jidesoft.plaf.TableHeaderUIDelegate. This allows user to override it to use their own
	 * delegate.
	 */
	@Override
	protected TableHeaderUIDelegate createDefaultDelegate() {
		return new ComparisonTreeTableHeaderUIDelegate(header, rendererPane);
	}

	private Color background;
	private final Color foreground;
	private Color highlightBackground;
	private boolean minimalTableHeader;
	private boolean minimalHeaderWithGradient;
	private boolean calculateHeaderHighlightBackground;
}
