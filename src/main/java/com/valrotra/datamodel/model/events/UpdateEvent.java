package com.valrotra.datamodel.model.events;

/**
 * This interface is used to mark all events that are fired upon modifications of a model instance.
 */
public interface UpdateEvent {

}
