package com.valrotra.client.webservice;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;

/**
 * The client of the application server as the GUI sees it.
 */
public interface IWebserviceClient {

    /**
     * The type of an attribute of an entity type, from the model of its system; null if unknown.
     */
    AttributeType getAttributeType(EntityType entityType, AttributeKey key);
}
