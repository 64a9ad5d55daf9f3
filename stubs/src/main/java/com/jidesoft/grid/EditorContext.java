/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.EditorContext, written from its
 * callers in this project: the name under which cell editors and renderers are registered for a
 * type (contexts with the same name are equal).
 */
package com.jidesoft.grid;

import com.jidesoft.converter.AbstractContext;

public class EditorContext extends AbstractContext {

	private static final long serialVersionUID = 1L;

	public static final EditorContext DEFAULT_CONTEXT = new EditorContext("");

	public EditorContext(String name) {
		super(name);
	}
}
