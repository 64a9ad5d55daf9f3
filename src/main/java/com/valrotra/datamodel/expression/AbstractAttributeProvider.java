/*
 * Base for condition attribute providers that stores the client session data given at construction
 * and returns it, which AttributeCondition uses to resolve session parameters while evaluating.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.client.webservice.IClientSessionData;

public abstract class AbstractAttributeProvider implements IConditionAttributeProvider {
    private final IClientSessionData clientSessionData;

    protected AbstractAttributeProvider(IClientSessionData clientSessionData) {
        this.clientSessionData = clientSessionData;
    }

    @Override
    public IClientSessionData getClientSessionData() {
        return clientSessionData;
    }
}
