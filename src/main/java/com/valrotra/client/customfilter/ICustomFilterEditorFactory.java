/*
 * Declares a factory that builds a JIDE CustomFilterEditor from a factory manager, a column data
 * type, a converter context and filter names.
 */
package com.valrotra.client.customfilter;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.filter.CustomFilterEditor;
import com.jidesoft.filter.FilterFactoryManager;

public interface ICustomFilterEditorFactory {

	public CustomFilterEditor createCustomFilterEditor(FilterFactoryManager factoryManager, Class<?> dataType, ConverterContext converterContext, Object[] filterNames);


}
