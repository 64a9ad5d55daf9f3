/*
 * Exception for a client pool name that is already registered. The message names the pool when a
 * name is given and falls back to a generic ambiguity text otherwise.
 */
package com.valrotra.client.webservice.pool;

/**
 * Exception identifying the creation of multiple ClientPool with same poolname.
 *
 */
public class DuplicatePoolnameException extends WebserviceClientPoolingException {

	/**
	 * Generated serial version ID!
	 */
	private static final long serialVersionUID = 1L;

	public DuplicatePoolnameException(String poolName) {
		super("A Clientpool with the identifier \"" + poolName + "\" already exists!");
	}

	/**
	 * Without a pool name, the message cannot say which identifier clashed.
	 */
	public DuplicatePoolnameException() {
		super("The passed Clientpool identifier is ambiguous!");
	}

	public DuplicatePoolnameException(Throwable t) {
		super("The passed Clientpool identifier is ambiguous!", t);
	}

	public DuplicatePoolnameException(String poolName, Throwable t) {
		super("A Clientpool with the identifier \"" + poolName + "\" already exists!", t);
	}

}
