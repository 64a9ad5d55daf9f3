/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.TableUtils, written from its callers
 * in this project: saves the selected rows of a tree table as Row objects and selects them again
 * after the rows changed. The project's selection listener recognises selection changes made by
 * loadSelection by this class and method name on the stack.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;

public class TableUtils {

	private TableUtils() {
	}

	public static Row[] saveSelection(TreeTable table) {
		List<Row> rows = new ArrayList<Row>();
		for (int index : table.getSelectedRows()) {
			Row row = table.getRowAt(index);
			if (row != null) {
				rows.add(row);
			}
		}
		Row lead = table.getRowAt(table.getSelectionModel().getLeadSelectionIndex());
		if (lead != null && rows.remove(lead)) {
			rows.add(lead);
		}
		return rows.toArray(new Row[0]);
	}

	/**
	 * Selects the given rows that are shown; the last one becomes the lead.
	 */
	public static void loadSelection(TreeTable table, Row[] rows) {
		if (rows == null) {
			return;
		}
		ListSelectionModel selection = table.getSelectionModel();
		selection.setValueIsAdjusting(true);
		try {
			selection.clearSelection();
			for (Row row : rows) {
				int index = table.getRowIndex(row);
				if (index >= 0) {
					selection.addSelectionInterval(index, index);
				}
			}
		} finally {
			selection.setValueIsAdjusting(false);
		}
	}
}
