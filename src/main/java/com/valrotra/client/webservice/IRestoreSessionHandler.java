package com.valrotra.client.webservice;

import com.valrotra.datamodel.result.ErrorResult;

/**
 * Called when the server reports a lost session on a call; a handler that cannot restore the
 * session throws.
 */
public interface IRestoreSessionHandler {

    /**
     * Receives both clients, so a handler can log in again on this adapter's connection; a normal
     * return means the session is back.
     */
    void restoreSession(String adapter, ErrorResult error, IJsonClient jsonClient, JsonWebserviceClient client) throws SessionTimedOutException;

    /**
     * Called before every service call, so a handler can renew a token that is about to expire.
     */
    default void refreshToken(JsonWebserviceClient client) {
    }
}
