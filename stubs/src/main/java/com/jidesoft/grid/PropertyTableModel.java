/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.PropertyTableModel, written from its
 * callers in this project: the tree model of a PropertyTable. Properties with a category hang
 * under a row for that category; column 0 is the name, column 1 the value. Order 0 sorts the
 * properties by their display name, any other order keeps them as given.
 */
package com.jidesoft.grid;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyTableModel<T extends Property> extends TreeTableModel {

	private static final long serialVersionUID = 1L;

	private final List<T> properties;
	private int order;
	private final PropertyChangeListener changeListener = evt -> {
		Object source = evt.getSource();
		if (source instanceof Row) {
			int index = getRowIndex((Row) source);
			if (index >= 0) {
				fireTableRowsUpdated(index, index);
			}
		}
	};

	public PropertyTableModel(List<T> properties) {
		this.properties = properties == null ? new ArrayList<T>() : new ArrayList<T>(properties);
		for (T property : this.properties) {
			property.addPropertyChangeListener(changeListener);
		}
		build();
	}

	public void setOrder(int order) {
		if (this.order != order) {
			this.order = order;
			build();
		}
	}

	private void build() {
		List<T> ordered = new ArrayList<T>(properties);
		if (order == 0) {
			Collections.sort(ordered, (a, b) -> String.valueOf(a.getDisplayName()).compareToIgnoreCase(String.valueOf(b.getDisplayName())));
		}
		List<Row> rows = new ArrayList<Row>();
		Map<String, CategoryRow> categories = new LinkedHashMap<String, CategoryRow>();
		for (T property : ordered) {
			String category = property.getCategory();
			if (category == null) {
				rows.add(property);
				continue;
			}
			CategoryRow categoryRow = categories.get(category);
			if (categoryRow == null) {
				categoryRow = new CategoryRow(category);
				categories.put(category, categoryRow);
				rows.add(categoryRow);
			}
			categoryRow.addChild(property);
		}
		setOriginalRows(rows);
	}

	/**
	 * The property at the table row; null for a category row.
	 */
	@SuppressWarnings("unchecked")
	public T getPropertyAt(int rowIndex) {
		Row row = getRowAt(rowIndex);
		return row instanceof Property ? (T) row : null;
	}

	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "Name" : column == 1 ? "Value" : super.getColumnName(column);
	}

	/**
	 * The row that groups the properties of one category.
	 */
	static class CategoryRow extends DefaultExpandableRow {

		private final String category;

		CategoryRow(String category) {
			this.category = category;
		}

		@Override
		public Object getValueAt(int columnIndex) {
			return columnIndex == 0 ? category : null;
		}

		@Override
		public Class<?> getCellClassAt(int columnIndex) {
			return String.class;
		}
	}
}
