/*
 * Adapts an ExpandAttributes to the expand provider interface. It exposes only the attribute names
 * and resolves lookahead relations through the type hierarchy of a MetaModel.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides the expand attribute names and the lookahead relations of the given expand attributes.
 */
public class ExpandAttributesProvider implements IExpandAttributesProvider {
    private final ExpandAttributes attributes;


    public ExpandAttributesProvider(ExpandAttributes attrs) {
        this.attributes = attrs;
    }

    @Override
    public String[] get() {
        // The system part of each key is dropped, so only names are returned.
        return attributes.getAttributeKeys().stream().map(AttributeKey::getName).toArray(String[]::new);
    }

    @Override
    public String[] getLookaheadRelations(MetaModel model, EntityType entityType) {
        // Uses a set so that a relation listed under several parent types appears once; the order
        // of the returned array is not fixed.
        Set<String> result = new HashSet<>();
        // we currently only check inheritence
        List<String> parentNames = model.getAllParentNames(entityType.getType());
        for (String parentName : parentNames) {
            // Each parent name is looked up under the entity type's own system.
            EntityType t = EntityType.getInstance(entityType.getSystem(), parentName);
            if (attributes.getLookaheads().containsKey(t)) {
                result.addAll(attributes.getLookaheads().get(t));
            }
        }
        return result.toArray(new String[0]);
    }


    public ExpandAttributes getAttributes() {
        return attributes;
    }

}
