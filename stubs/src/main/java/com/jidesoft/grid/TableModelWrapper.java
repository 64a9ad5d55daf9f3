/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.TableModelWrapper, written for
 * the grid replacement: a table model that shows another one (row for row); tables find the
 * TreeTableModel and the IFilterableTableModel behind their model through it.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper {

	TableModel getActualModel();
}
