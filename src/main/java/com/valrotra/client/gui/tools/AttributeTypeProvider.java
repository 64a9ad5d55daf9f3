/*
 * Supplies the attribute types offered for a given entity type.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;

public interface AttributeTypeProvider {
   public AttributeType[] getTypes(EntityType system);
}
