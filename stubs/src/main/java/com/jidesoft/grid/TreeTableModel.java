/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.TreeTableModel, written from its
 * callers in this project: a table model over a tree of rows. The top-level ("original") rows hang
 * under an invisible RootExpandableRow; the table rows are the rows reachable through expanded
 * parents, in tree order. Expanding, collapsing, adding or removing rows refreshes them and fires
 * the matching table events.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

import com.jidesoft.converter.ConverterContext;

public abstract class TreeTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final RootExpandableRow root = new RootExpandableRow(this);
	private List<Row> rows = new ArrayList<Row>();
	private Map<Row, Integer> rowIndexes = new IdentityHashMap<Row, Integer>();
	private boolean adjusting;

	public TreeTableModel() {
	}

	public TreeTableModel(List rows) {
		setOriginalRows(rows);
	}

	/**
	 * The invisible root row; its children are the top-level rows.
	 */
	public Object getRoot() {
		return root;
	}

	/**
	 * The top-level rows.
	 */
	public List getOriginalRows() {
		List children = root.getChildren();
		return children == null ? new ArrayList() : Collections.unmodifiableList(children);
	}

	/**
	 * Replaces the top-level rows.
	 */
	public void setOriginalRows(List rows) {
		adjusting = true;
		try {
			root._children = new ArrayList();
			if (rows != null) {
				for (Object row : rows) {
					if (row instanceof Row) {
						root.addChild((Row) row);
					}
				}
			}
		} finally {
			adjusting = false;
		}
		rebuild();
		fireTableDataChanged();
	}

	/**
	 * The table rows: every row whose ancestors are all expanded, in tree order.
	 */
	public List getRows() {
		return Collections.unmodifiableList(rows);
	}

	public Row getRowAt(int rowIndex) {
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	/**
	 * The table row of the given row, -1 when it is not shown.
	 */
	public int getRowIndex(Row row) {
		Integer index = row == null ? null : rowIndexes.get(row);
		return index == null ? -1 : index.intValue();
	}

	public int getRowCount() {
		return rows.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Row row = getRowAt(rowIndex);
		return row == null ? null : row.getValueAt(columnIndex);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		Row row = getRowAt(rowIndex);
		if (row != null) {
			row.setValueAt(value, columnIndex);
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		Row row = getRowAt(rowIndex);
		return row != null && row.isCellEditable(columnIndex);
	}

	public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
		Row row = getRowAt(rowIndex);
		return row == null ? null : row.getCellClassAt(columnIndex);
	}

	public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
		Row row = getRowAt(rowIndex);
		return row == null ? null : row.getConverterContextAt(columnIndex);
	}

	public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
		Row row = getRowAt(rowIndex);
		return row == null ? null : row.getEditorContextAt(columnIndex);
	}

	/**
	 * Expands or collapses the row.
	 */
	public void expandRow(Row row, boolean expand) {
		if (row instanceof Expandable && ((Expandable) row).isExpanded() != expand) {
			((Expandable) row).setExpanded(expand);
			if (!(row instanceof DefaultExpandableRow)) {
				treeChanged();
			}
		}
	}

	/**
	 * The expanded state of every row that has children, by its path from the top-level row.
	 */
	public Map<TreePath, Boolean> getExpansionState() {
		Map<TreePath, Boolean> state = new LinkedHashMap<TreePath, Boolean>();
		collectExpansionState(root.getChildren(), null, state);
		return state;
	}

	private static void collectExpansionState(List children, TreePath parentPath, Map<TreePath, Boolean> state) {
		if (children == null) {
			return;
		}
		for (Object child : children) {
			if (child instanceof Expandable && ((Expandable) child).hasChildren()) {
				Expandable row = (Expandable) child;
				TreePath path = parentPath == null ? new TreePath(row) : parentPath.pathByAddingChild(row);
				state.put(path, Boolean.valueOf(row.isExpanded()));
				collectExpansionState(row.getChildren(), path, state);
			}
		}
	}

	/**
	 * Recomputes the table rows from the tree and fires a data change.
	 */
	public void refresh() {
		rebuild();
		fireTableDataChanged();
	}

	/**
	 * Called when a row of the tree changed its children or its expanded state: recomputes the
	 * rows and fires an insert or delete when one block of rows came or went, an update when the
	 * rows stayed (a collapsed row got or lost children, so its handle changes), else a data change.
	 */
	void treeChanged() {
		if (adjusting) {
			return;
		}
		List<Row> old = rows;
		rebuild();
		List<Row> now = rows;
		int prefix = 0;
		int max = Math.min(old.size(), now.size());
		while (prefix < max && old.get(prefix) == now.get(prefix)) {
			prefix++;
		}
		int suffix = 0;
		while (suffix < max - prefix && old.get(old.size() - 1 - suffix) == now.get(now.size() - 1 - suffix)) {
			suffix++;
		}
		int removed = old.size() - prefix - suffix;
		int added = now.size() - prefix - suffix;
		if (removed == 0 && added == 0) {
			if (!now.isEmpty()) {
				fireTableRowsUpdated(0, now.size() - 1);
			}
			return;
		}
		if (removed == 0) {
			fireTableRowsInserted(prefix, prefix + added - 1);
		} else if (added == 0) {
			fireTableRowsDeleted(prefix, prefix + removed - 1);
		} else {
			fireTableDataChanged();
		}
	}

	private void rebuild() {
		List<Row> list = new ArrayList<Row>();
		addVisible(root.getChildren(), list);
		Map<Row, Integer> indexes = new IdentityHashMap<Row, Integer>();
		for (int i = 0; i < list.size(); i++) {
			indexes.put(list.get(i), Integer.valueOf(i));
		}
		rows = list;
		rowIndexes = indexes;
	}

	private static void addVisible(List children, List<Row> list) {
		if (children == null) {
			return;
		}
		for (Object child : children) {
			if (!(child instanceof Row)) {
				continue;
			}
			list.add((Row) child);
			if (child instanceof Expandable) {
				Expandable row = (Expandable) child;
				if (row.isExpanded() && row.hasChildren()) {
					addVisible(row.getChildren(), list);
				}
			}
		}
	}
}
