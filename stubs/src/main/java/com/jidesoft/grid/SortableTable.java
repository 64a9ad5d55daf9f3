/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.SortableTable, written from its
 * callers in this project: a JTable whose rows can be sorted by clicking a column header
 * (ascending, descending, unsorted) and that leaves out the rows a FilterableTableModel behind its
 * model filters. The order is kept by a SortableTableModel (a RowSorter), so getModel() stays the
 * model the table was given.
 */
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class SortableTable extends JTable {

	private static final long serialVersionUID = 1L;

	private SortableTableModel sortableTableModel;
	private boolean unsortable;

	public SortableTable() {
		super();
	}

	public SortableTable(TableModel model) {
		super(model);
	}

	public SortableTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
	}

	/**
	 * JIDE wraps the model in a SortableTableModel that getModel returns; here the model stays
	 * unwrapped.
	 */
	@Override
	public void setModel(TableModel model) {
		if (sortableTableModel != null) {
			sortableTableModel = null;
			setRowSorter(null);
		}
		super.setModel(model);
		sortableTableModel = new SortableTableModel(this, model);
		setRowSorter(sortableTableModel);
	}

	/**
	 * Model events go through the SortableTableModel first.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		if (sortableTableModel != null && e != null && e.getSource() == sortableTableModel.getModel()) {
			sortableTableModel.tableChanged(e);
		} else {
			super.tableChanged(e);
		}
	}

	void modelChanged(TableModelEvent e) {
		super.tableChanged(e);
	}

	public boolean isSortable() {
		return !unsortable;
	}

	public void setSortable(boolean sortable) {
		this.unsortable = !sortable;
		if (!sortable && sortableTableModel != null) {
			sortableTableModel.setSortKeys(null);
		}
	}
}
