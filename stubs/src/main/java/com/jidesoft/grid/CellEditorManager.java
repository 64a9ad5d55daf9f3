/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.CellEditorManager, written from its
 * callers in this project: the registry of cell editor factories per value type and editor
 * context; tree tables and property tables ask it for the editor of a cell.
 */
package com.jidesoft.grid;

import java.util.Date;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

public class CellEditorManager {

	private static final EditorContextRegistry<CellEditorFactory> FACTORIES = new EditorContextRegistry<CellEditorFactory>();

	private CellEditorManager() {
	}

	public static void registerEditor(Class<?> type, CellEditorFactory factory) {
		registerEditor(type, factory, EditorContext.DEFAULT_CONTEXT);
	}

	public static void registerEditor(Class<?> type, CellEditorFactory factory, EditorContext context) {
		FACTORIES.register(type, factory, context);
	}

	/**
	 * Registers the editors for the common types: text for strings, numbers and dates (converted
	 * with jide-oss's ObjectConverterManager), a check box for booleans and a multi-line editor for
	 * strings in MultilineStringCellEditor.CONTEXT.
	 */
	public static void initDefaultEditor() {
		// Only these few types get editors here, whereas JIDE's own initDefaultEditor also
		// registers editors for types such as colors and fonts.
		CellEditorFactory text = () -> new ConverterCellEditor(null);
		registerEditor(Object.class, text);
		registerEditor(String.class, text);
		registerEditor(Number.class, text);
		registerEditor(Date.class, text);
		registerEditor(Boolean.class, () -> {
			JCheckBox checkBox = new JCheckBox();
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			return new DefaultCellEditor(checkBox);
		});
		registerEditor(String.class, () -> new MultilineStringCellEditor(), MultilineStringCellEditor.CONTEXT);
	}

	/**
	 * A new editor for the type (or its nearest supertype) in the context, else in the default
	 * context; null when none is registered.
	 */
	static TableCellEditor getRegisteredEditor(Class<?> type, EditorContext context) {
		CellEditorFactory factory = FACTORIES.get(type, context);
		CellEditor editor = factory == null ? null : factory.create();
		return editor instanceof TableCellEditor ? (TableCellEditor) editor : null;
	}
}
