/*
 * Command exception for an invalid or expired session, carrying the message and the underlying
 * cause.
 */
package com.valrotra.client.webservice;

public class SessionTimedOutException extends CommandException {
    public SessionTimedOutException(final String invalidSession, final Throwable cause) {
        super(invalidSession, cause);
    }
}
