package com.valrotra.client.webservice;

/**
 * Supplies the credentials of a login; asked again when a session has to be restored.
 */
public interface IAuthenticationCallback {

    AuthenticationData getCredentials();

    /**
     * Asks for the full credentials just to read the user name.
     */
    default String getUsername() {
        return getCredentials().getUsername();
    }
}
