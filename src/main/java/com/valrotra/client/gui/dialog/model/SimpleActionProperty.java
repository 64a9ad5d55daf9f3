/*
 * An action property whose ComponentProperty is looked up by name.
 */
package com.valrotra.client.gui.dialog.model;

public class SimpleActionProperty extends AbstractActionProperty {

	public SimpleActionProperty(String propertyName) {
		super(ComponentProperty.get(propertyName));
	}

}
