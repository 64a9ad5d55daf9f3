/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.CellEditorFactory, written from
 * its callers in this project: creates a cell editor each time CellEditorManager needs one.
 */
package com.jidesoft.grid;

import javax.swing.CellEditor;

public interface CellEditorFactory {

	CellEditor create();
}
