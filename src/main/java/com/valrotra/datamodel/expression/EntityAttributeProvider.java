/*
 * Resolves the attribute a condition asks for by choosing a source from the condition attribute
 * type: the entity, the relation, the destination or the dialog. It then looks the key up in that
 * source. A source that is null yields null, while a source that lacks the key yields
 * Attribute.NULL, so callers can tell a missing entity from a missing value. Types with no branch
 * are logged as a warning and also answered with null.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityAttributeProvider extends AbstractAttributeProvider {
   private static final Logger log = LoggerFactory.getLogger(EntityAttributeProvider.class);
   private final Entity entity;
   private final Entity relation;
   private final Entity destination;
   private final Dialog dialog;
   public EntityAttributeProvider(IClientSessionData clientSessionData, Entity entity, Entity relation, Entity destination) {
      // The dialog is left null, so every CUSTOMDIALOG_ATTRIBUTE lookup through a provider built
      // this way returns null.
      this(clientSessionData, entity, relation, destination, null);
   }
   public EntityAttributeProvider(IClientSessionData clientSessionData, Entity entity, Entity relation, Entity destination, Dialog dialog) {
      super(clientSessionData);
      this.destination = destination;
      this.entity = entity;
      this.relation = relation;
      this.dialog = dialog;
   }
   @Override
   public Attribute getAttribute(AttributeExpression expression, ConditionAttributeType type, AttributeKey key) {
      if (type == ConditionAttributeType.ATTRIBUTE) {
         return getAttribute(this.entity, key);
      }
      else if (type == ConditionAttributeType.RELATION_ATTRIBUTE) {
         return getAttribute(this.relation, key);
      }
      else if (type == ConditionAttributeType.DESTINATION_ATTRIBUTE) {
         return getAttribute(this.destination, key);
      }
      else if (type == ConditionAttributeType.CUSTOMDIALOG_ATTRIBUTE) {
         return getAttribute(this.dialog, key);
      }
      else {
         // Logs and returns null rather than throwing, so an unsupported type does not stop
         // evaluation of the surrounding expression.
         log.warn("Unsupported ConditionAttributeType <{}> in {}", type, expression);
         return null;
      }
   }

   private Attribute getAttribute(Entity e, AttributeKey key) {
      if (e == null) {
         return null;
      }
      Attribute attribute = e.getAttribute(key);
      return attribute == null ? Attribute.NULL : attribute;
   }

   /**
    * Same rule as the Entity overload, kept separate because Dialog and Entity are distinct
    * parameter types here.
    */
   private Attribute getAttribute(Dialog d, AttributeKey key) {
      if (d == null){
         return null;
      }
      Attribute attribute = d.getAttribute(key);
      return attribute == null ? Attribute.NULL : attribute;
   }
}
