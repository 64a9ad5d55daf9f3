/*
 * Supplies injection values for dialog field components by asking the context's IFieldComponent
 * for the parameter object stored under the requested name.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.kernel.PluginInjector;

public class FieldComponentValueProvider<C extends FieldComponentValueProvider.Context>
		implements PluginInjector.PluginValueProvider<C> {
	public interface Context extends PluginInjector.PluginInjectionContext {
		IFieldComponent getFieldComponent();
	}

	@Override
	public Object getValue(C context, String fieldName) {
		// The context must return a field component, or this call throws a NullPointerException.
		return context.getFieldComponent().getParameterObject(fieldName);
	}
}
