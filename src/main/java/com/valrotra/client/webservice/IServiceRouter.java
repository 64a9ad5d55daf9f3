package com.valrotra.client.webservice;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Redirects service calls to another type or service before the target adapter is chosen.
 */
public interface IServiceRouter {

    /**
     * Reads the routing rules from configuration before any call is routed.
     */
    void configure(CfgNode node) throws CfgException;

    /**
     * Returns the call to make instead of the given one, or the given call itself.
     */
    ServiceCall routeService(ServiceCall serviceCall);
}
