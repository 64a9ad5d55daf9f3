/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.TreeTableRowMarginSupport, written
 * from its callers in this project: the RowMarginSupport of a tree table.
 */
package com.jidesoft.grid;

import javax.swing.JScrollPane;

import com.jidesoft.margin.RowMarginSupport;

public class TreeTableRowMarginSupport extends RowMarginSupport {

	public TreeTableRowMarginSupport(TreeTable table, JScrollPane scrollPane) {
		super(table, scrollPane);
	}
}
