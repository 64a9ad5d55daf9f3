/*
 * Stand-in for the Outlook connector's com.moyosoft.connector.com.ComponentObjectModelException
 * (Windows/COM only, not to be had here), written from its caller OutlookHandler: thrown by a
 * connection that can no longer be used (here: one that was disposed); the caller then connects
 * again.
 */
package com.moyosoft.connector.com;

public class ComponentObjectModelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ComponentObjectModelException(String message) {
		super(message);
	}
}
