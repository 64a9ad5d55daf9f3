/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.IFilterableTableModel, written
 * from its callers in this project: a table model holding filters per column. FilterableTableModel
 * implements it; the auto filter header and the project's filter manager work through it.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

import com.jidesoft.filter.Filter;

public interface IFilterableTableModel extends TableModel {

	/**
	 * The filters of a model column; empty when it has none.
	 */
	Filter[] getFilters(int column);

	void addFilter(int column, Filter filter);

	void removeAllFilters(int column);

	void removeAllFilters();

	/**
	 * Applies the current filters to the rows.
	 */
	void refresh();
}
