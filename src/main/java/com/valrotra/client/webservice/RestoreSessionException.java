/*
 * Adapter exception for a session that cannot be restored; it records its own class name as the
 * cause type.
 */
package com.valrotra.client.webservice;

public class RestoreSessionException extends AdapterException {
    public RestoreSessionException(final String message) {
        super(message);
        setCauseType(getClass().getName());
    }
}
