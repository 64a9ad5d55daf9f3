/*
 * Contract for a store of component property values keyed by IComponentProperty. Values can be
 * set, read, reset and checked for change, and compared with isSame; invokable properties can be
 * invoked and queried for that state.
 */
package com.valrotra.client.gui.dialog.model;

import java.util.Collection;

public interface IComponentProperties {
    public Collection<String> getPropertyNames();
    public void set(final IComponentProperty property, final Object value);
    public boolean hasChanged(final IComponentProperty property);
    public Object getValue(final IComponentProperty property);
    public boolean contains(final IComponentProperty property);
    public void reset(final IComponentProperty property);
    public boolean isSame(final Object object, final Object other);
    public void invoke(final IComponentProperty property);
    public boolean isInvokable(final IComponentProperty property);
    public boolean isInvoked(final IComponentProperty property);
}
