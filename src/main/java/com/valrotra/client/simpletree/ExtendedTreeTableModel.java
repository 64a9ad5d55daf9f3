package com.valrotra.client.simpletree;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.customfilter.ArtificialClasses;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.simplegrouptable.GroupRowWrapper;
import com.valrotra.datamodel.AttributeType;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree table model of a {@link JIDETable}: the rows are {@link RowWrapper}s, the columns the
 * visible columns of the browser configuration of the manager, header columns first.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ExtendedTreeTableModel extends TreeTableModel {

	private final JIDETableManager manager;

	ExtendedTreeTableModel(JIDETableManager manager) {
		this.manager = manager;
	}

	private BrowserConfig getConfig() {
		return manager.getBrowserConfiguration();
	}

	/**
	 * Puts rows at the top level at pos, or after the last one when pos is -1, without sorting them
	 * among the rows already there.
	 */
	public void addRowWithoutSorting(List<RowWrapper> rows, TreeTable table, int pos) {
		List<Object> topLevel = new ArrayList<Object>(getOriginalRows());
		if (pos < 0 || pos >= topLevel.size()) {
			for (RowWrapper row : rows) {
				((RootExpandableRow) getRoot()).addChild(row);
			}
			return;
		}
		topLevel.addAll(pos, rows);
		setOriginalRows(topLevel);
	}

	@Override
	public int getColumnCount() {
		return getConfig() == null ? 0 : getConfig().getVisibleColums().length;
	}

	@Override
	public String getColumnName(int column) {
		return getConfig().getColumnDisplay(getConfig().getVisibleColums()[column]);
	}

	/**
	 * The class of a column stands for the kind of its attribute type, so the filter header offers
	 * the filter conditions registered for that kind.
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		return getFilterClass(getConfig().getVisibleColums()[column].getColumnAttributeType());
	}

	static final int STRING_FILTERS = 0;
	static final int NUMBER_FILTERS = 1;
	static final int DATE_FILTERS = 2;
	static final int SHORTDATE_FILTERS = 3;
	static final int BOOLEAN_FILTERS = 4;

	static Class<?> getFilterClass(AttributeType type) {
		if (type == null) {
			return ArtificialClasses.getArt(STRING_FILTERS);
		} else if (type.isShortDate()) {
			return ArtificialClasses.getArt(SHORTDATE_FILTERS);
		} else if (type.isDate()) {
			return ArtificialClasses.getArt(DATE_FILTERS);
		} else if (type.isBoolean() || type.isCheckBox()) {
			return ArtificialClasses.getArt(BOOLEAN_FILTERS);
		} else if (type.isInteger() || type.isLong() || type.isDouble()) {
			return ArtificialClasses.getArt(NUMBER_FILTERS);
		}
		return ArtificialClasses.getArt(STRING_FILTERS);
	}

	/**
	 * Cells are editable in edit mode when the dialog of their row allows it; group rows never.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int column) {
		Row row = getRowAt(rowIndex);
		EntityModel model = manager.getEntityModel();
		if (!(row instanceof RowWrapper) || row instanceof GroupRowWrapper || model == null || !manager.isInEditMode()) {
			return false;
		}
		return model.isCellEditable(((RowWrapper) row).getTreeNode(), column, getConfig());
	}

	/**
	 * Writes the value into the dialog of the row's entity or relation.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int column) {
		Row row = getRowAt(rowIndex);
		EntityModel model = manager.getEntityModel();
		if (!(row instanceof RowWrapper) || model == null) {
			return;
		}
		model.setValueAt(value, ((RowWrapper) row).getTreeNode(), column, getConfig());
		fireTableRowsUpdated(rowIndex, rowIndex);
	}
}
