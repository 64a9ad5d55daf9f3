/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.MultilineStringCellEditor, written
 * from its callers in this project: the multi-line text editor that CellEditorManager's defaults
 * register for strings in CONTEXT.
 */
package com.jidesoft.grid;

public class MultilineStringCellEditor extends MultilineTableCellEditor {

	private static final long serialVersionUID = 1L;

	public static final EditorContext CONTEXT = new EditorContext("MultilineString");
}
