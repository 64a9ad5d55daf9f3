package com.valrotra.client.webservice.pool;

/**
 * Exception for timeouts checking out ClientTokens off a JsonWebSerivceClient Pool.
 *
 */
public class PoolTimeoutException extends WebserviceClientPoolingException {

	/**
	 * Generated serial ID!
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Used for both a poll timeout and a failure to obtain a valid client from a reserved token.
	 */
	public PoolTimeoutException(String message) {
		super(message);
	}

	public PoolTimeoutException() {
		super();
	}

	public PoolTimeoutException(Throwable t) {
		super(t);
	}

	public PoolTimeoutException(String message, Throwable t) {
		super(message, t);
	}

}
