/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.TableScrollPane, written from its
 * callers in this project: a scroll pane around a main table and, optionally, a row header table
 * (columns that stay in place while the main table scrolls sideways; its header sits in the upper
 * left corner).
 */
package com.jidesoft.grid;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

public class TableScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final JTable mainTable;

	public TableScrollPane(JTable mainTable, JTable rowHeaderTable) {
		super(mainTable);
		this.mainTable = mainTable;
		if (rowHeaderTable != null) {
			rowHeaderTable.setPreferredScrollableViewportSize(new Dimension(rowHeaderTable.getPreferredSize().width,
					mainTable.getPreferredScrollableViewportSize().height));
			setRowHeaderView(rowHeaderTable);
			setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, rowHeaderTable.getTableHeader());
		}
	}

	public JTable getMainTable() {
		return mainTable;
	}
}
