/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

/**
 * One area of services of the stand-in (objects, forms, relations, files, profiles, ...). Every
 * handler is named once in {@link Handlers#ALL}; it adds its types to the model and its services
 * to the registry.
 */
public interface ServiceHandler
{
	/**
	 * Adds the types, attributes, forms and relation roles this area needs. Runs before any
	 * {@link #register(ServiceRegistry)}.
	 */
	default void defineModel(StandinModel model)
	{
	}

	/**
	 * Registers the services of this area.
	 */
	void register(ServiceRegistry registry);

	/**
	 * Puts the objects this area starts with into the store. Runs once the whole model is defined
	 * and every service registered.
	 */
	default void seed(StandinServer server)
	{
	}
}
