/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.CellRendererManager, written from its
 * callers in this project: the registry of cell renderers per value type and editor context; a
 * tree table shows a cell with the renderer registered for the row's cell class and editor
 * context.
 */
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

public class CellRendererManager {

	private static final Map<Class<?>, Map<EditorContext, TableCellRenderer>> RENDERERS = new HashMap<Class<?>, Map<EditorContext, TableCellRenderer>>();

	private CellRendererManager() {
	}

	public static synchronized void registerRenderer(Class<?> type, TableCellRenderer renderer, EditorContext context) {
		Map<EditorContext, TableCellRenderer> byContext = RENDERERS.get(type);
		if (byContext == null) {
			byContext = new HashMap<EditorContext, TableCellRenderer>();
			RENDERERS.put(type, byContext);
		}
		byContext.put(context == null ? EditorContext.DEFAULT_CONTEXT : context, renderer);
	}

	/**
	 * Registers the default renderer, which shows any value as text converted by jide-oss's
	 * ObjectConverterManager with the cell's converter context.
	 */
	public static void initDefaultRenderer() {
		registerRenderer(Object.class, new ContextSensitiveCellRenderer(), EditorContext.DEFAULT_CONTEXT);
	}

	/**
	 * The renderer for the type (or its nearest supertype) in the context, else in the default
	 * context; null when none is registered.
	 */
	static synchronized TableCellRenderer getRegisteredRenderer(Class<?> type, EditorContext context) {
		if (type == null) {
			return null;
		}
		TableCellRenderer renderer = find(type, context == null ? EditorContext.DEFAULT_CONTEXT : context);
		if (renderer == null && context != null && !EditorContext.DEFAULT_CONTEXT.equals(context)) {
			renderer = find(type, EditorContext.DEFAULT_CONTEXT);
		}
		return renderer;
	}

	private static TableCellRenderer find(Class<?> type, EditorContext context) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			Map<EditorContext, TableCellRenderer> byContext = RENDERERS.get(c);
			if (byContext != null && byContext.containsKey(context)) {
				return byContext.get(context);
			}
		}
		return null;
	}
}
