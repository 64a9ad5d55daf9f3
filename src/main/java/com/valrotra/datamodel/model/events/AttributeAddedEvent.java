/*
 * Immutable event that holds the attribute element that was added and marks an update to a model
 * instance.
 */
package com.valrotra.datamodel.model.events;

import com.valrotra.datamodel.model.MutableAttributeElement;

public class AttributeAddedEvent implements UpdateEvent {

	public final MutableAttributeElement attributeType;

	public AttributeAddedEvent(MutableAttributeElement attr) {
		this.attributeType = attr;
	}

}
