/*
 * A named property whose allowed values can be listed or checked.
 */
package com.valrotra.client.gui.dialog.model;

public interface IComponentProperty {
    String getName();
    Object[] getValidValues();
    boolean isValidValue(final Object value);
}
