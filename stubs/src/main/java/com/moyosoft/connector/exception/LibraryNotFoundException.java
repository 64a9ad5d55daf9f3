/*
 * Stand-in for the Outlook connector's com.moyosoft.connector.exception.LibraryNotFoundException
 * (Windows/COM only, not to be had here), written from its caller OutlookHandler: thrown when no
 * connection to the mail program can be made (here: when the outbox folder cannot be used).
 */
package com.moyosoft.connector.exception;

public class LibraryNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public LibraryNotFoundException(String message) {
		super(message);
	}
}
