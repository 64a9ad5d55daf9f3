package com.valrotra.client.webservice;

import java.util.Collection;

/**
 * Told which session parameters changed.
 */
public interface IClientSessionDataListener {

    /**
     * Receives the names of all the changed parameters in one call.
     */
    void sessionDataChanged(Collection<String> keys);
}
