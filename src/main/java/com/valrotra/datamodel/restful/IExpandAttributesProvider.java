package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.IHierarchyProvider;
import com.valrotra.datamodel.model.MetaModel;

/**
 * Provides the attributes to be expanded and the lookahead relations of an entity type.
 */
public interface IExpandAttributesProvider {
    /**
     * Names of the attributes to expand.
     */
    String[] get();

    /**
     * This provides a list of all relation names for which all children need to be
     * expanded deeply for the entityType in question.
     */
    String[] getLookaheadRelations(MetaModel model, EntityType entityType);

    /**
     * Ignores its arguments and delegates to get().
     */
    @Deprecated
    default String[] get(IHierarchyProvider model, EntityType entityType, boolean relation) {
        return get();
    }
}
