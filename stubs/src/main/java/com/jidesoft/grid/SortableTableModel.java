/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.SortableTableModel, written for the
 * grid replacement. Here it is the row order of a SortableTable (a javax.swing.RowSorter), so that
 * the table's getModel() stays the model it was given: it sorts by the clicked column (ascending,
 * descending, unsorted), leaves out the rows the FilterableTableModel behind the table filters,
 * and for a TreeTable sorts the children of each parent among themselves, keeping every row below
 * its parent. The table passes its model events through tableChanged; the project's selection
 * listener recognises selection changes made there by this class and method name on the stack.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import com.jidesoft.comparator.ObjectComparatorManager;

public class SortableTableModel extends RowSorter<TableModel> {

	private final SortableTable table;
	private final TableModel model;
	private List<SortKey> sortKeys = new ArrayList<SortKey>();
	private int[] viewToModel = new int[0];
	private int[] modelToView = new int[0];
	private int modelRowCount;

	SortableTableModel(SortableTable table, TableModel model) {
		this.table = table;
		this.model = model;
		recompute();
	}

	/**
	 * The table's model events come through here before the table handles them.
	 */
	public void tableChanged(TableModelEvent e) {
		table.modelChanged(e);
	}

	@Override
	public TableModel getModel() {
		return model;
	}

	// ------------------------------------------------------------------ sort keys

	@Override
	public void toggleSortOrder(int column) {
		if (!table.isSortable() || column < 0 || column >= model.getColumnCount()) {
			return;
		}
		SortOrder order = SortOrder.ASCENDING;
		if (!sortKeys.isEmpty() && sortKeys.get(0).getColumn() == column) {
			SortOrder current = sortKeys.get(0).getSortOrder();
			order = current == SortOrder.ASCENDING ? SortOrder.DESCENDING : current == SortOrder.DESCENDING ? SortOrder.UNSORTED : SortOrder.ASCENDING;
		}
		// Each click leaves a single sort key, and recompute orders rows by the first key only, so
		// rows are sorted by one column at a time; JIDE's SortableTableModel can sort by several
		// columns together.
		List<SortKey> keys = new ArrayList<SortKey>();
		if (order != SortOrder.UNSORTED) {
			keys.add(new SortKey(column, order));
		}
		setSortKeys(keys);
	}

	@Override
	public void setSortKeys(List<? extends SortKey> keys) {
		List<SortKey> newKeys = keys == null ? new ArrayList<SortKey>() : new ArrayList<SortKey>(keys);
		if (newKeys.equals(sortKeys)) {
			return;
		}
		sortKeys = newKeys;
		fireSortOrderChanged();
		int[] old = viewToModel.clone();
		recompute();
		fireRowSorterChanged(old);
	}

	@Override
	public List<? extends SortKey> getSortKeys() {
		return Collections.unmodifiableList(sortKeys);
	}

	// ------------------------------------------------------------------ index conversion

	@Override
	public int convertRowIndexToModel(int index) {
		if (index < 0 || index >= viewToModel.length) {
			throw new IndexOutOfBoundsException("Invalid index " + index);
		}
		return viewToModel[index];
	}

	@Override
	public int convertRowIndexToView(int index) {
		if (index < 0 || index >= modelToView.length) {
			if (index >= 0 && index < model.getRowCount()) {
				recompute();
				return index < modelToView.length ? modelToView[index] : -1;
			}
			throw new IndexOutOfBoundsException("Invalid index " + index);
		}
		return modelToView[index];
	}

	@Override
	public int getViewRowCount() {
		return viewToModel.length;
	}

	@Override
	public int getModelRowCount() {
		return modelRowCount;
	}

	// ------------------------------------------------------------------ model changes

	@Override
	public void modelStructureChanged() {
		if (!sortKeys.isEmpty() && sortKeys.get(0).getColumn() >= model.getColumnCount()) {
			sortKeys = new ArrayList<SortKey>();
		}
		recompute();
	}

	@Override
	public void allRowsChanged() {
		recompute();
	}

	@Override
	public void rowsInserted(int firstRow, int endRow) {
		changed();
	}

	@Override
	public void rowsDeleted(int firstRow, int endRow) {
		changed();
	}

	@Override
	public void rowsUpdated(int firstRow, int endRow) {
		changed();
	}

	@Override
	public void rowsUpdated(int firstRow, int endRow, int column) {
		changed();
	}

	private void changed() {
		int[] old = viewToModel.clone();
		boolean identityBefore = isIdentity();
		recompute();
		if (!identityBefore || !isIdentity()) {
			fireRowSorterChanged(old);
		}
	}

	private boolean isIdentity() {
		if (viewToModel.length != modelRowCount) {
			return false;
		}
		for (int i = 0; i < viewToModel.length; i++) {
			if (viewToModel[i] != i) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ ordering

	private void recompute() {
		modelRowCount = model.getRowCount();
		FilterableTableModel filterable = TableModelWrapper.find(model, FilterableTableModel.class);
		List<Integer> included = new ArrayList<Integer>(modelRowCount);
		for (int i = 0; i < modelRowCount; i++) {
			if (filterable == null || filterable.isRowVisible(i)) {
				included.add(Integer.valueOf(i));
			}
		}
		if (!sortKeys.isEmpty()) {
			Comparator<Integer> comparator = createComparator(sortKeys.get(0));
			TreeTableModel treeModel = table instanceof TreeTable ? ((TreeTable) table).getTreeTableModel() : null;
			if (treeModel != null && treeModel.getRowCount() == modelRowCount) {
				included = sortTree(included, treeModel, comparator);
			} else {
				Collections.sort(included, comparator);
			}
		}
		viewToModel = new int[included.size()];
		modelToView = new int[modelRowCount];
		Arrays.fill(modelToView, -1);
		for (int i = 0; i < viewToModel.length; i++) {
			viewToModel[i] = included.get(i).intValue();
			modelToView[viewToModel[i]] = i;
		}
	}

	private Comparator<Integer> createComparator(SortKey key) {
		final int column = key.getColumn();
		final boolean descending = key.getSortOrder() == SortOrder.DESCENDING;
		return (a, b) -> {
			Object va = model.getValueAt(a.intValue(), column);
			Object vb = model.getValueAt(b.intValue(), column);
			int result;
			if (va == null || vb == null) {
				result = va == vb ? 0 : va == null ? -1 : 1;
			} else {
				try {
					result = ObjectComparatorManager.compare(va, vb);
				} catch (RuntimeException e) {
					result = String.valueOf(va).compareTo(String.valueOf(vb));
				}
			}
			if (result == 0) {
				return Integer.compare(a.intValue(), b.intValue());
			}
			return descending ? -result : result;
		};
	}

	/**
	 * Sorts the children of each parent among themselves; a row whose parent is not among the
	 * rows counts as a top-level row. The result lists every row followed by its subtree.
	 */
	private static List<Integer> sortTree(List<Integer> rows, TreeTableModel treeModel, Comparator<Integer> comparator) {
		Map<Row, Integer> indexOf = new IdentityHashMap<Row, Integer>();
		for (Integer index : rows) {
			indexOf.put(treeModel.getRowAt(index.intValue()), index);
		}
		Map<Integer, List<Integer>> children = new LinkedHashMap<Integer, List<Integer>>();
		List<Integer> top = new ArrayList<Integer>();
		for (Integer index : rows) {
			Row row = treeModel.getRowAt(index.intValue());
			Integer parentIndex = null;
			if (row instanceof Expandable) {
				Expandable parent = ((Expandable) row).getParent();
				parentIndex = parent == null ? null : indexOf.get(parent);
			}
			if (parentIndex == null) {
				top.add(index);
			} else {
				List<Integer> list = children.get(parentIndex);
				if (list == null) {
					list = new ArrayList<Integer>();
					children.put(parentIndex, list);
				}
				list.add(index);
			}
		}
		List<Integer> result = new ArrayList<Integer>(rows.size());
		appendSorted(top, children, comparator, result);
		return result;
	}

	private static void appendSorted(List<Integer> siblings, Map<Integer, List<Integer>> children, Comparator<Integer> comparator,
			List<Integer> result) {
		Collections.sort(siblings, comparator);
		for (Integer index : siblings) {
			result.add(index);
			List<Integer> list = children.get(index);
			if (list != null) {
				appendSorted(list, children, comparator, result);
			}
		}
	}
}
