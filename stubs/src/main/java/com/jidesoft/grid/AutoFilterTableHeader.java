/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.AutoFilterTableHeader, written from
 * its callers in this project: a table header with a filter button in each column cell; the
 * button opens a popup (made by its BasicAutoFilterTableHeaderUI's delegate) that sets the filters
 * of the IFilterableTableModel behind the table. TableHeaderCellDecorators added to it paint on
 * the header cells.
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUI;

public class AutoFilterTableHeader extends JTableHeader {

	private static final long serialVersionUID = 1L;

	private List<TableHeaderCellDecorator> decorators;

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

	public void addTableHeaderCellDecorator(TableHeaderCellDecorator decorator) {
		if (decorators == null) {
			decorators = new ArrayList<TableHeaderCellDecorator>();
		}
		decorators.add(decorator);
		repaint();
	}

	public void removeTableHeaderCellDecorator(TableHeaderCellDecorator decorator) {
		if (decorators != null) {
			decorators.remove(decorator);
			repaint();
		}
	}

	public TableHeaderCellDecorator[] getTableHeaderCellDecorators() {
		return decorators == null ? new TableHeaderCellDecorator[0] : decorators.toArray(new TableHeaderCellDecorator[0]);
	}

	/**
	 * The IFilterableTableModel behind the table's model, null when there is none.
	 */
	public IFilterableTableModel getFilterableTableModel() {
		JTable table = getTable();
		TableModel model = table == null ? null : table.getModel();
		while (model != null) {
			if (model instanceof IFilterableTableModel) {
				return (IFilterableTableModel) model;
			}
			model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
		}
		return null;
	}
}
