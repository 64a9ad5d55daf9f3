package com.valrotra.datamodel.model.events;

import com.valrotra.datamodel.model.MutableTypeElement;

/**
 * This event indicates that a subelement has been added.
 */
public class SubElementAddedEvent implements UpdateEvent {

	public final MutableTypeElement element;

	/**
	 * Carries the added subelement as given, without copying.
	 */
	public SubElementAddedEvent(MutableTypeElement element) {
		this.element = element;
	}

}
