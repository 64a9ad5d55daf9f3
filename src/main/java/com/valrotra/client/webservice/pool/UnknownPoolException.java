package com.valrotra.client.webservice.pool;

/**
 * Exception identifying the passing of a poolname thats not registered in Pool-Repository.
 *
 */
public class UnknownPoolException extends WebserviceClientPoolingException {

	/**
	 * Generated Serial Datatype for the Exception!
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The pool name is quoted in the message as passed, so a null name shows up as "null".
	 */
	public UnknownPoolException(String poolName) {
		super("A Clientpool with the identifier \"" + poolName + "\" does not exist!");
	}

	/**
	 * Used when no pool name is known; the message then carries no identifier.
	 */
	public UnknownPoolException() {
		super("The passed Clientpool identifier is invalid!");
	}

	public UnknownPoolException(Throwable t) {
		super("The passed Clientpool identifier is invalid!", t);
	}

	public UnknownPoolException(String poolName, Throwable t) {
		super("A Clientpool with the identifier \"" + poolName + "\" does not exist!", t);
	}

}
