/*
 * Wraps one Entity with a list of relations and an optional Dialog. The relation list is created
 * on the first addRelation. Before that, getRelationArray returns an empty array and the remove
 * methods do nothing. addRelation skips a relation already present by equals, so the list holds no
 * duplicates. The wrapped entity is final, while the dialog can be replaced or set to null at any
 * time.
 */
package com.valrotra.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class EntityNode implements Serializable
{

	private static final long serialVersionUID = 22234321213423459L;

private final Entity nodeEntity;
   private List<Relation> relations = null;
   private Dialog nodeDialog = null;
   
   public Entity getNodeEntity()
   {
      return nodeEntity;
   }

   public EntityNode(Entity nodeEntity)
   {
      this.nodeEntity = nodeEntity;
   }

   public void addRelation(Relation relation)
   {
      if (relations == null)
         relations = new ArrayList<>();
      
      // The contains check makes adding the same relation again a no-op. This keeps each relation
      // once, and it also applies to addRelations.
      if(!relations.contains(relation))
         relations.add(relation);
   }

   public Relation[] getRelationArray()
   {
      if (relations == null)
         return new Relation[0];

      return relations.toArray(new Relation[0]);
   }

   public void addRelations(Relation[] relationNodes)
   {
      for(Relation relationNode : relationNodes)
         this.addRelation(relationNode);
   }

   public Dialog getDialog()
   {
      return nodeDialog;
   }
   
   public void setDialog(Dialog dialog)
   {
      this.nodeDialog = dialog;
   }

   public void remove(Relation relation)
   {
      if(relations == null)
         return;

      // Removes the first entry equal to the relation, and since adding skips duplicates, that is
      // the only one. The list itself is kept, even when it becomes empty.
      this.relations.remove(relation);
   }
   
   public void removeAll()
   {
      if(relations == null)
         return;
      
      relations.clear();
   }
   
   @Override
   public String toString()
   {
      return "EntityNode{" + "nodeEntity="
            + nodeEntity + ", relations=" + relations
            + ", nodeDialog=" + nodeDialog + '}';
   }

}
