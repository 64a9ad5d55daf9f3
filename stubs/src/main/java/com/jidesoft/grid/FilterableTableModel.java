/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.FilterableTableModel, written for
 * the grid replacement from what the project's filter classes and filter manager expect: it shows
 * the wrapped model row for row and holds the Filters per column; the table (SortableTable's
 * SortableTableModel) leaves out the rows it reports as filtered. A row passes when no filter of
 * any column filters its cell value (Filter.isValueFiltered). Over a TreeTableModel a row also
 * stays when one of its descendants passes (so the path to it remains), and, with
 * keepAllChildren, when one of its ancestors passes.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import com.jidesoft.filter.Filter;

public class FilterableTableModel extends AbstractTableModel implements IFilterableTableModel, TableModelWrapper, TableModelListener {

	private static final long serialVersionUID = 1L;

	private final TableModel actualModel;
	private final Map<Integer, List<Filter>> filters = new LinkedHashMap<Integer, List<Filter>>();
	private boolean keepAllChildren = true;
	private boolean[] visible;

	public FilterableTableModel(TableModel actualModel) {
		this.actualModel = actualModel;
		actualModel.addTableModelListener(this);
	}

	public TableModel getActualModel() {
		return actualModel;
	}

	public void setKeepAllChildren(boolean keepAllChildren) {
		this.keepAllChildren = keepAllChildren;
		visible = null;
	}

	// ------------------------------------------------------------------ filters

	public Filter[] getFilters(int column) {
		List<Filter> list = filters.get(column);
		return list == null ? new Filter[0] : list.toArray(new Filter[0]);
	}

	public void addFilter(int column, Filter filter) {
		if (filter == null) {
			return;
		}
		List<Filter> list = filters.get(column);
		if (list == null) {
			list = new ArrayList<Filter>();
			filters.put(column, list);
		}
		list.add(filter);
	}

	public void removeAllFilters(int column) {
		filters.remove(column);
	}

	public void removeAllFilters() {
		filters.clear();
	}

	public boolean hasFilters() {
		for (List<Filter> list : filters.values()) {
			if (!list.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public void refresh() {
		visible = null;
		fireTableDataChanged();
	}

	/**
	 * Whether the row of the wrapped model passes the filters.
	 */
	boolean isRowVisible(int row) {
		if (!hasFilters()) {
			return true;
		}
		if (visible == null || visible.length != actualModel.getRowCount()) {
			visible = computeVisible();
		}
		return row >= 0 && row < visible.length && visible[row];
	}

	private boolean[] computeVisible() {
		int count = actualModel.getRowCount();
		boolean[] result = new boolean[count];
		TreeTableModel treeModel = actualModel instanceof TreeTableModel ? (TreeTableModel) actualModel : null;
		if (treeModel == null) {
			for (int i = 0; i < count; i++) {
				result[i] = passes(i);
			}
			return result;
		}
		Map<Row, Boolean> subtreePasses = new IdentityHashMap<Row, Boolean>();
		for (int i = 0; i < count; i++) {
			Row row = treeModel.getRowAt(i);
			boolean keep = passesOrHasPassingDescendant(row, subtreePasses);
			if (!keep && keepAllChildren && row instanceof Expandable) {
				for (Expandable parent = ((Expandable) row).getParent(); parent != null && !(parent instanceof RootExpandableRow); parent = parent.getParent()) {
					if (passes(parent)) {
						keep = true;
						break;
					}
				}
			}
			result[i] = keep;
		}
		return result;
	}

	private boolean passesOrHasPassingDescendant(Row row, Map<Row, Boolean> cache) {
		Boolean cached = cache.get(row);
		if (cached != null) {
			return cached.booleanValue();
		}
		boolean keep = passes(row);
		if (!keep && row instanceof Expandable && ((Expandable) row).hasChildren()) {
			List children = ((Expandable) row).getChildren();
			for (Object child : children == null ? List.of() : children) {
				if (child instanceof Row && passesOrHasPassingDescendant((Row) child, cache)) {
					keep = true;
					break;
				}
			}
		}
		cache.put(row, Boolean.valueOf(keep));
		return keep;
	}

	private boolean passes(int row) {
		return passes(column -> actualModel.getValueAt(row, column));
	}

	private boolean passes(Row row) {
		return passes(row::getValueAt);
	}

	/**
	 * Whether no filter filters the cell values the function gives per column.
	 */
	@SuppressWarnings("unchecked")
	private boolean passes(IntFunction<Object> cells) {
		for (Map.Entry<Integer, List<Filter>> entry : filters.entrySet()) {
			Object value = cells.apply(entry.getKey().intValue());
			for (Filter filter : entry.getValue()) {
				if (filter.isValueFiltered(value)) {
					return false;
				}
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ the wrapped model

	public void tableChanged(TableModelEvent e) {
		visible = null;
		fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
	}

	/**
	 * Every row of the wrapped model is counted and indexed as there, filtered or not; JIDE's
	 * FilterableTableModel counts only passing rows and maps indexes to them.
	 */
	public int getRowCount() {
		return actualModel.getRowCount();
	}

	public int getColumnCount() {
		return actualModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return actualModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return actualModel.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return actualModel.getValueAt(row, column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		actualModel.setValueAt(value, row, column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return actualModel.isCellEditable(row, column);
	}
}
