/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.AutoFilterTableHeader, written from
 * its callers in this project: a table header with a filter button in each column cell; the
 * button opens a popup (made by its BasicAutoFilterTableHeaderUI's delegate) that sets the filters
 * of the IFilterableTableModel behind the table.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUI;

public class AutoFilterTableHeader extends JTableHeader {

	private static final long serialVersionUID = 1L;

	public AutoFilterTableHeader(JTable table) {
		super(table == null ? null : table.getColumnModel());
		setTable(table);
	}

	@Override
	public void updateUI() {
		if (getUI() instanceof BasicAutoFilterTableHeaderUI) {
			setUI(getUI());
		} else {
			setUI(new BasicAutoFilterTableHeaderUI());
		}
		TableCellRenderer renderer = getDefaultRenderer();
		if (renderer instanceof Component) {
			SwingUtilities.updateComponentTreeUI((Component) renderer);
		}
	}

	/**
	 * The IFilterableTableModel behind the table's model, null when there is none.
	 */
	public IFilterableTableModel getFilterableTableModel() {
		JTable table = getTable();
		return table == null ? null : TableModelWrapper.find(table.getModel(), IFilterableTableModel.class);
	}
}
