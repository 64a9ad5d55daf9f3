package com.valrotra.client.webservice;

import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;

/**
 * The client's cache of entities: results from the server are merged into it, so every view
 * holds the same instance of an entity.
 */
public interface IEntityManager {

    /**
     * Returns the cached instance, which callers keep instead of the one passed in. notify decides
     * whether listeners hear of the change.
     */
    Entity updateEntity(Entity entity, boolean notify);

    Entity getEntityById(ClientIDAttribute id);

    void removeEntity(Entity entity);

    Relation[] updateRelations(Relation[] relations);

    void notifyChanged(Entity[] entities);

    void notifyStructureChanged(Entity[] entities);

    void reset();
}
