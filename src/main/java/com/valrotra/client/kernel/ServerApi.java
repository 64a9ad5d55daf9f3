/*
 * Static holder for the single JsonWebserviceClient used to reach the server. Either initialize
 * creates a new client and drops the cached server properties, and the two-argument form also sets
 * the artificial model provider and turns off dumping of error result messages. getClient throws
 * until one of them has run. getServerProperties asks the server for its status once and caches
 * the result.
 */
package com.valrotra.client.kernel;

import com.valrotra.client.webservice.IModelProvider;
import com.valrotra.client.webservice.JsonWebserviceClient;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class ServerApi {
	private static JsonWebserviceClient client;
	private static Logger log = Logger.getLogger( ServerApi.class );
	
	static Map<String, String> serverProperties = null;
	public static String WEBSERVICE_URL = "webservice_url";

	public static void initialize( Properties props, IModelProvider artificialModelProvider ){
		buildClient( props );
		client.setArtificialModelProvider( artificialModelProvider );
		client.setDumpErrorResultMessages(false);
	}

	/**
	 * The properties are not read; each call replaces the client and clears the cache.
	 */
	private static void buildClient(Properties props)
	{
		serverProperties = null;
		client = new JsonWebserviceClient();
	}

	public static void initialize( Properties parameter ) {
		buildClient( parameter );
	}

	public static boolean isInitialized() {
		return client != null;
	}

	public static JsonWebserviceClient getClient() {
		if( client == null )
			throw new IllegalStateException( "Initialize instance first!" );
		return client;
	}

	public static Map< String, String > getServerProperties() {
		// Nothing is cached when no adapter names exist, so null is returned and a later call asks
		// the server again.
		if (serverProperties != null) return serverProperties;
		if (getClient().getAllAdapterNames().length == 0) return null;
		serverProperties = getClient().getServerStatus();
		return serverProperties;
	}

}
