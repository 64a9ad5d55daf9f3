package com.valrotra.client.webservice;

import com.valrotra.datamodel.ClientIDAttribute;

/**
 * Reported by the server for an entity that no longer exists or may no longer be used; the client
 * drops the entity with this ID from its cache.
 */
public class EntityInvalidException extends AdapterException {

    private static final long serialVersionUID = 3790185437151162871L;

    /**
     * The constructor leaves it unset; it stays null until setClientID is called.
     */
    private ClientIDAttribute clientID;

    public EntityInvalidException(String message) {
        super(message);
        // Uses the runtime class, so an instance of a subclass records the subclass name.
        setCauseType(getClass().getName());
    }

    public ClientIDAttribute getClientID() {
        return clientID;
    }

    public void setClientID(ClientIDAttribute clientID) {
        this.clientID = clientID;
    }
}
