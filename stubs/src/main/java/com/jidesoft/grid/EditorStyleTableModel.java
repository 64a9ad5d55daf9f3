/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.EditorStyleTableModel, written
 * from its callers in this project: a table model that gives each cell an editor style
 * (PropertyTable hands it to its MultilineTableCellEditors: 3 = editable text, other non-zero
 * values = read-only text, 0 = as is).
 */
package com.jidesoft.grid;

public interface EditorStyleTableModel {

	int getEditorStyleAt(int rowIndex, int columnIndex);
}
