package com.valrotra.client.webservice;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.tools.configuration.CfgException;

import java.util.Set;

/**
 * Answers questions about the models of the systems the client is connected to.
 */
public interface IModelDataProvider {

    /**
     * Looks the model up by adapter name; IModelProvider supplies models for systems without an
     * adapter.
     */
    MetaModel getMetaModel(String adapter);

    boolean containsAdapter(String systemName);

    Object[] getAllModelNames();

    AttributeType getAttributeType(EntityType entityType, AttributeKey key);

    /**
     * The URLs of the connected adapters; getRootURL picks one out as the root.
     */
    Set<String> getURLs();

    String getRootURL();

    /**
     * The type as the model spells it, whatever the case of the given names.
     */
    EntityType getModelEntityType(String systemInAnyCase, String typeInAnyCase) throws CfgException;

    boolean containsType(EntityType type);
}
