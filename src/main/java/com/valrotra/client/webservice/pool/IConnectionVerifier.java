package com.valrotra.client.webservice.pool;

import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.JsonWebserviceClient;

/**
 * Interface specifying an implemented method for verifying an existing connection
 * of a JsonWebserviceClient.
 * 
 */
public interface IConnectionVerifier {

	/**
	 * Verifies that a JsonWebserviceClient has a valid and alive connection to the server.<br>
	 * Returns true if the verification was successfull, false otherwise.
	 * 
	 * @param client
	 *            - The JsonWebserviceClient.
	 * @return true if the verification was successfull, false otherwise.
	 */
	boolean verifyConnection(JsonWebserviceClient client) throws CommandException;

}
