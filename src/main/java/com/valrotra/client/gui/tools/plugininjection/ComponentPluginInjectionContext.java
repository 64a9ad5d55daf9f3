/*
 * Pairs a value field, which is the injection target, with the field component whose parameter
 * objects FieldComponentValueProvider reads. It implements only the value-provider context, which
 * fits the COMPONENT injector in PluginInjectors, built with a null resolver.
 */
package com.valrotra.client.gui.tools.plugininjection;

import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;

public class ComponentPluginInjectionContext implements FieldComponentValueProvider.Context {
    private final IValueField valueField;
    private final IFieldComponent fieldComponent;

    public ComponentPluginInjectionContext(IValueField valueField, IFieldComponent fieldComponent) {
        this.valueField = valueField;
        this.fieldComponent = fieldComponent;
    }

    @Override
    public Object getTarget() {
        return valueField;
    }

    @Override
    public IFieldComponent getFieldComponent() {
        return fieldComponent;
    }
}
