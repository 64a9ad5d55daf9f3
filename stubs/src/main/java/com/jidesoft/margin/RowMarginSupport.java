/*
 * Replacement for the commercial JIDE class com.jidesoft.margin.RowMarginSupport, written from its
 * callers in this project: tells a margin beside a table where the table's rows are (the diff
 * pane's margins paint their row marks with it).
 */
package com.jidesoft.margin;

import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class RowMarginSupport {

	private final JComponent component;

	public RowMarginSupport(JComponent component, JScrollPane scrollPane) {
		this.component = component;
	}

	public JComponent getComponent() {
		return component;
	}

	public int getRowCount() {
		return component instanceof JTable ? ((JTable) component).getRowCount() : 0;
	}

	/**
	 * The bounds of a row in the component's coordinates.
	 */
	public Rectangle getRowBounds(int row) {
		if (!(component instanceof JTable)) {
			return new Rectangle();
		}
		Rectangle rect = ((JTable) component).getCellRect(row, 0, true);
		rect.y += getBaselineAdjustment();
		return rect;
	}

	/**
	 * Pixels the row marks are moved down.
	 */
	public int getBaselineAdjustment() {
		return 0;
	}
}
