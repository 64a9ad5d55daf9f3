/*
 * Lets display code render an Entity as a client-context object. A null entity is empty and yields
 * a null default; otherwise the default is the entity's own display text.
 */
package com.valrotra.client.tools;

import com.valrotra.client.kernel.ServerApi;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgNode;

public class ClientContextEntityDisplayProvider implements IClientContextDisplayProvider {

   private Entity entity;

   public ClientContextEntityDisplayProvider(Entity entity) {
      super();
      this.entity = entity;
   }

   @Override
   public boolean isEmpty() {
      return entity == null;
   }

   @Override
   public String getDefault() {
      return isEmpty() ? null : entity.getDisplay();
   }

   @Override
   public Attribute getAttribute(AttributeKey key) {
      // Calls go straight to the entity, so the provider must not be empty.
      return entity.getAttribute(key);
   }

   @Override
   public boolean hasAttribute(AttributeKey key) {
      return entity.hasAttribute(key);
   }

   @Override
   public AttributeType getAttributeType(
      AttributeKey key,
      CfgNode configuration
   ) {
      // The type comes from the server for the entity's type. When none is known, a bare type
      // named after the key is made, and any given configuration is loaded onto it.
      AttributeType type = ServerApi.getClient().getAttributeType(entity.getType(), key);
      if (type == null) {
         type = new AttributeType(key.getName());
      }
      if (configuration != null) {
         type.load(configuration, false);
      }
      return type;
   }

}
