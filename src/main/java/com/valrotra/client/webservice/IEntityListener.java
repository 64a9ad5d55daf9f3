package com.valrotra.client.webservice;

import com.valrotra.datamodel.Entity;

/**
 * Told by the entity manager when cached entities change, get new relations or are removed.
 */
public interface IEntityListener {

    /**
     * stateChanged is for changed values; structureChanged is for new relations.
     */
    void stateChanged(Entity[] entities);

    void structureChanged(Entity[] entities);

    void entityRemoved(Entity entity);
}
