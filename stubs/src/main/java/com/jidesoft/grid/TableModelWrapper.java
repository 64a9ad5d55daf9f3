/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.TableModelWrapper, written for
 * the grid replacement: a table model that shows another one (row for row); tables find the
 * TreeTableModel and the IFilterableTableModel behind their model through it.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper {

	TableModel getActualModel();

	/**
	 * The model of the given type: the model itself or one it wraps; null when there is none.
	 */
	static <T> T find(TableModel model, Class<T> type) {
		for (TableModel m = model; m != null; m = m instanceof TableModelWrapper ? ((TableModelWrapper) m).getActualModel() : null) {
			if (type.isInstance(m)) {
				return type.cast(m);
			}
		}
		return null;
	}
}
