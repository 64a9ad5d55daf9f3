package com.valrotra.client.webservice.pool;

/**
 * Interface used for creating Identifiers for Requests to be logged in client logs.
 * 
 */
public interface IGenerateRequestIdentifier {

	/**
	 * Generates a new Identifier to be logged in client logs!<br>
	 * Returns the created identifier.
	 * 
	 * @return the Identifier.
	 */
	String generateId();

}
