/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.ContextSensitiveCellRenderer, written
 * from its callers in this project: a table cell renderer that shows the value as the text jide-oss's
 * ObjectConverterManager makes of it for the cell's class and converter context (taken from the
 * TreeTableModel when the table has one).
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;

public class ContextSensitiveCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Class<?> type = value == null ? null : value.getClass();
		ConverterContext context = null;
		if (table instanceof TreeTable && row >= 0 && row < table.getRowCount() && column >= 0) {
			TreeTableModel model = ((TreeTable) table).getTreeTableModel();
			if (model != null) {
				int modelRow = table.convertRowIndexToModel(row);
				int modelColumn = table.convertColumnIndexToModel(column);
				Class<?> cellClass = model.getCellClassAt(modelRow, modelColumn);
				if (cellClass != null) {
					type = cellClass;
				}
				context = model.getConverterContextAt(modelRow, modelColumn);
			}
		}
		if (value != null && type != null) {
			setText(ObjectConverterManager.toString(value, type, context));
		}
		return this;
	}
}
