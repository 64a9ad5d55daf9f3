/*
 * Builds a root for a flat list of entity handles. The root itself wraps a fresh empty Entity in a
 * relation-less handle, and each given handle becomes a direct child after being linked to the
 * view. Both overridden queries walk only the children, so the root's own handle and entity are
 * not included.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A simple Rootnode container for EntityTreeNodes.
 */

@SuppressWarnings("serial")
public class EntityListRootNode extends EntityTreeNode
{

   public EntityListRootNode(IView view, EntityHandle[] entities, AttributeKey labelAttribute, String defaultTableName, BrowserConfig config)
   {
      super(new EntityHandle(new Relation(null, new Entity())), null, labelAttribute, config.getName(), defaultTableName, config.getEntityType());

      for (EntityHandle entity : entities)
      {
         // A handle is relinked when it has no view or belongs to another one, so every child ends
         // up tied to the given view.
         if (!entity.isLinkedToView() || !entity.getEntityView().equals(view))
         {
            entity.linkToView(view);
         }

         // Children are added in array order, so row order follows the entities array; an empty
         // array leaves the root childless.
         EntityTreeNode newNode = new EntityTreeNode(entity, this, labelAttribute, config.getName(), defaultTableName, config.getEntityType());
         add(newNode);
      }
   }

   /**
    * Collects the handles of all child nodes into the given list and returns it
    */
   @Override
   protected List<EntityHandle> getHandles(ArrayList<EntityHandle> handles)
   {
      for (int i = 0; i < getChildCount(); i++)
      {
         EntityTreeNode childNode = (EntityTreeNode) getChildAt(i);
         // Each child appends into the same list, which is why the list is passed in rather than
         // created here.
         childNode.getHandles(handles);
      }
      return handles;
   }

   @Override
   public Entity[] getEntities()
   {
      List<Entity> entities = new ArrayList<Entity>();
      // Only direct children are visited, so entities deeper in the tree are not returned.
      for (Enumeration children = children(); children.hasMoreElements();)
      {
         EntityTreeNode entityTreeNode = (EntityTreeNode) children.nextElement();
         entities.add(entityTreeNode.getEntityHandle().getEntity());
      }
      return entities.toArray(new Entity[] {});
   }
}
