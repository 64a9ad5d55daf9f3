/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.result.Result;

import java.util.Map;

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

	/**
	 * Adds the settings of this area to the server status every adapter answers (GET serverstatus).
	 */
	default void serverStatus(StandinServer server, Map<String, String> status)
	{
	}

	/**
	 * Runs after every service call of any area (result may be null), so an area can follow the
	 * changes others make to the store, e.g. to push them to the clients.
	 */
	default void afterService(ServiceRequest request, Result result) throws Exception
	{
	}
}
