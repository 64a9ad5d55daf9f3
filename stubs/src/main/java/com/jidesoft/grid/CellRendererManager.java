/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.CellRendererManager, written from its
 * callers in this project: the registry of cell renderers per value type and editor context; a
 * tree table shows a cell with the renderer registered for the row's cell class and editor
 * context.
 */
package com.jidesoft.grid;

import javax.swing.table.TableCellRenderer;

public class CellRendererManager {

	private static final EditorContextRegistry<TableCellRenderer> RENDERERS = new EditorContextRegistry<TableCellRenderer>();

	private CellRendererManager() {
	}

	public static void registerRenderer(Class<?> type, TableCellRenderer renderer, EditorContext context) {
		RENDERERS.register(type, renderer, context);
	}

	/**
	 * Registers the default renderer, which shows any value as text converted by jide-oss's
	 * ObjectConverterManager with the cell's converter context.
	 */
	public static void initDefaultRenderer() {
		// Only the Object renderer is registered; JIDE's own adds Boolean, Color and other
		// renderers.
		registerRenderer(Object.class, new ContextSensitiveCellRenderer(), EditorContext.DEFAULT_CONTEXT);
	}

	/**
	 * The renderer for the type (or its nearest supertype) in the context, else in the default
	 * context; null when none is registered.
	 */
	static TableCellRenderer getRegisteredRenderer(Class<?> type, EditorContext context) {
		return RENDERERS.get(type, context);
	}
}
