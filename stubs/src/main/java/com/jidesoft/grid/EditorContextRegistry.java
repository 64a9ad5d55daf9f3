/*
 * Part of the replacement for the commercial JIDE grid classes: the registry behind
 * CellEditorManager and CellRendererManager, holding one entry per value type and editor context.
 */
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

class EditorContextRegistry<V> {

	private final Map<Class<?>, Map<EditorContext, V>> entries = new HashMap<Class<?>, Map<EditorContext, V>>();

	synchronized void register(Class<?> type, V entry, EditorContext context) {
		entries.computeIfAbsent(type, t -> new HashMap<EditorContext, V>()).put(context == null ? EditorContext.DEFAULT_CONTEXT : context, entry);
	}

	/**
	 * The entry for the type (or its nearest supertype) in the context, else in the default
	 * context; null when none is registered.
	 */
	synchronized V get(Class<?> type, EditorContext context) {
		if (type == null) {
			return null;
		}
		V entry = find(type, context == null ? EditorContext.DEFAULT_CONTEXT : context);
		if (entry == null && context != null && !EditorContext.DEFAULT_CONTEXT.equals(context)) {
			entry = find(type, EditorContext.DEFAULT_CONTEXT);
		}
		return entry;
	}

	private V find(Class<?> type, EditorContext context) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			Map<EditorContext, V> byContext = entries.get(c);
			if (byContext != null && byContext.containsKey(context)) {
				return byContext.get(context);
			}
		}
		return null;
	}
}
