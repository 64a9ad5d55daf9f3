/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.Row, written from its callers in
 * this project: one row of a TreeTableModel, answering its cells, their types and their editor and
 * converter contexts.
 */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

public interface Row {

	Object getValueAt(int columnIndex);

	void setValueAt(Object value, int columnIndex);

	boolean isCellEditable(int columnIndex);

	Class<?> getCellClassAt(int columnIndex);

	ConverterContext getConverterContextAt(int columnIndex);

	EditorContext getEditorContextAt(int columnIndex);
}
