/*
 * Lists the attribute types of an entity type. It reads every attribute element of that type from
 * the meta model of the entity's system, converts each into an AttributeType, and returns them in
 * ascending label order.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.webservice.IModelDataProvider;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.AttributeElement;

import java.util.Collection;
import java.util.Comparator;

public class DefaultAttributeTypeProvider implements AttributeTypeProvider {
    private final IModelDataProvider provider;

    public DefaultAttributeTypeProvider(IModelDataProvider provider) {
        this.provider = provider;
    }

    @Override
    public AttributeType[] getTypes(EntityType type) {
        // The meta model is chosen by the entity's system, and the elements by its type.
        Collection<? extends AttributeElement> attributeTypes = provider.getMetaModel(type.getSystem()).getAllAttributeElements(type.getType());
        return attributeTypes.stream()
                .map(AttributeElement::toAttributeType)
                .sorted(Comparator.comparing(AttributeType::getLabel))
                .toArray(AttributeType[]::new);
    }
}
