/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.DoubleCellEditor, written from its
 * callers in this project: a text cell editor for Double values, converted with the given
 * jide-oss ObjectConverter.
 */
package com.jidesoft.grid;

import com.jidesoft.converter.DoubleConverter;
import com.jidesoft.converter.ObjectConverter;

public class DoubleCellEditor extends ConverterCellEditor {

	private static final long serialVersionUID = 1L;

	public DoubleCellEditor() {
		super(new DoubleConverter());
	}

	public void setConverter(ObjectConverter converter) {
		setObjectConverter(converter);
	}
}
