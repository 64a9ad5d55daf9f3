/*
 * A table model whose columns are all the columns of a BrowserConfig, used to edit column order
 * and widths through a JTable's column model. After initColumnListener registers it, column events
 * from the table flow back into the config, and getBrowserConfig writes the table's current order
 * and widths into the config and returns it. Row count comes from an internal list that the
 * constructor creates empty.
 */
package com.veltaren.client.gui.tools;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.CommonModelTypes;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

class BrowserConfigModel extends AbstractTableModel implements TableColumnModelListener {

	private BrowserConfig config;

	private List<BrowserConfig> typeConfigs;

	public BrowserConfigModel(BrowserConfig config, List<BrowserConfig> typeConfigs) {
		this.config = config;
		this.typeConfigs = new ArrayList<BrowserConfig>();
	}

	public void initColumnListener(TableColumnModel columnModel) {
		columnModel.addColumnModelListener(this);
	}

	@Override
	public String getColumnName(int column) {
		// Column headers use the config's display text for the column at that position in
		// getAllColums.
		return config.getColumnDisplay(config.getAllColums()[column]);
	}

	@Override
	public int getColumnCount() {
		return config.getAllColums().length;
	}

	@Override
	public int getRowCount() {
		return typeConfigs.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Cells carry no data; only the column headers and their arrangement matter here.
		return "";
	}

	public BrowserConfig getBrowserConfig(TableColumnModel columnModel) {
		int columnCount = columnModel.getColumnCount();
		ColumnConfig[] columns = new ColumnConfig[columnCount];
		int counter = 0;
		// Walks columns in view order, so a dragged column is stored at its new position, each
		// with its current on-screen width.
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			int colindex = columnModel.getColumn(i).getModelIndex();
			// Only non-negative model indexes are copied, and counter advances only for those.
			if (colindex >= 0) {
				columns[counter] = config.getAllColums()[colindex];
				columns[counter].setColumnSize(columnModel.getColumn(i).getWidth());
				counter++;
			}
		}
		config.setColumns(columns);
		return config;
	}

	@Override
	public void columnAdded(TableColumnModelEvent e) {
		// Every column added to the table appends a DisplayedName column of the common root type
		// to the config.
		config.addColumn(CommonModelTypes.DISPLAYED_NAME, CommonModelTypes.COMMON_ROOT_TYPE, new AttributeType("DisplayedName"));
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	}
	
	@Override
	public void columnMoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
	}
}
