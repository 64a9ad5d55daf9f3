/*
 * Models one relation as an optional relation entity and a required destination (leaf) entity,
 * each wrapped in an EntityNode. Child relations and dialogs are stored on those nodes rather than
 * in this object. For Jackson output, the role name is written as "_rel_role" and the relation
 * entity as "_rel" through getRelation, while the destination, table data and dialogs are ignored.
 * The static copy rebuilds a relation tree recursively, children included, through the public
 * accessors, so each field exposed by a getter carries over. The transient representation is not
 * copied.
 */
package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Defines a relation between two nodes.
 */
public class Relation implements Serializable
{
   @JsonProperty("_rel_role")
   private String roleName;
   /**
    * Ignored by Jackson even though it has public accessors; copy carries it over.
    */
   @JsonIgnore private String relationName;
   /**
    * Null when the relation was built without a relation entity; getters and setRelationDialog
    * then return null or do nothing.
    */
   private EntityNode relation;
   /**
    * Set by both argument constructors but left null by the no-argument one, so setDestinationNode
    * must be called before addRelation, setRightDialog, removeRelation or setRelations, which all
    * dereference it.
    */
   @JsonIgnore private EntityNode destinationNode;
   /**
    * Null means unset; getTableName reports it as "default".
    */
   @JsonIgnore private String tableName = null;
   /**
    * Transient and not copied, so it is lost on serialization and on copy.
    */
   private transient Object representation;

   private static final long serialVersionUID = 2640667807548573571L;

   @JsonIgnore
   private EntityType tableType = EntityType.NULL_TYPE;

   public Relation()
   {

   }

   public Relation(Entity relation, Entity leaf)
   {
      if(relation!= null)
      {
         this.relation = new EntityNode(relation);
      }
      // Checked after the relation node is built, so a null leaf fails with
      // IllegalArgumentException even when the relation entity is valid.
      if (leaf == null) throw new IllegalArgumentException("Leaf element should be set!");
      this.destinationNode = new EntityNode(leaf);
   }
   public Relation(Entity relation,Entity leaf, String role){
      if(relation != null)
      {
         this.relation = new EntityNode(relation);
      }
      if (leaf == null) throw new IllegalArgumentException("Leaf element should be set!");
      this.destinationNode = new EntityNode(leaf);
      this.setRoleName(role);
   }

   @JsonProperty("_rel")
   public Entity getRelation()
   {
      if(relation == null)
         return null;
      return relation.getNodeEntity();
   }

   public String getRelationName() {
      return relationName;
   }

   public void setRelationName(String relationName) {
      this.relationName = relationName;
   }

   @JsonIgnore
   public Entity getRightNode()
   {
      if(destinationNode == null)
         return null;
      return destinationNode.getNodeEntity();
   }

   public String getRoleName()
   {
      return roleName;
   }

   public void setRoleName(String roleName)
   {
      this.roleName = roleName;
   }

   /**
    * Adds each relation to the destination node; an empty array adds nothing.
    */
   public void addRelations(Relation[] relationNodes)
   {
      for (Relation relationNode : relationNodes) {
         destinationNode.addRelation(relationNode);
      }
   }
   public void addRelation(Relation relation)
   {
      destinationNode.addRelation(relation);
   }

   @JsonIgnore
   public Dialog getRightDialog()
   {
      if (destinationNode != null)
         return destinationNode.getDialog();

      return null;
   }

   @JsonIgnore
   public Dialog getRelationDialog()
   {
      if (relation != null)
         return relation.getDialog();
      return null;
   }

   @JsonIgnore
   public void setRightDialog(Dialog dialog)
   {
     destinationNode.setDialog(dialog);
   }

   @JsonIgnore
   public void setRelationDialog(Dialog dialog)
   {
      if(relation == null)
         return;
      relation.setDialog(dialog);
   }

   @JsonIgnore
   public Relation[] getChildren()
   {
      if(destinationNode == null)
      {
         return new Relation[0];
      }
      // Children live on the destination node, so a relation with no destination reports an empty
      // array instead of null.
      return destinationNode.getRelationArray();
   }

   public String getTableName() {
      if(tableName == null){
         // The fallback is returned, not stored, so the field stays null.
         return "default";
      }
      return tableName;
   }

   public void setTableName(String tableName) {
      this.tableName = tableName;
   }

   public EntityType getTableType()
   {
      return tableType;
   }

   public void setTableType(EntityType tableType)
   {
      this.tableType = tableType;
   }

   @JsonIgnore
   public Object getRepresentation()
   {
      return representation;
   }

   @JsonIgnore
   public void setRepresentation(Object representation)
   {
      this.representation = representation;
   }

   public static Relation[] copy(Relation[] relations)
   {
      // Deep copy: each element gets new node wrappers, its dialogs and table data, and a
      // recursive copy of its children. For example, one relation with two children that each have
      // one child yields five new Relation objects. An empty array yields an empty array.
      Relation[] copy = new Relation[relations.length];
      for (int i = 0; i < relations.length; i++) {
         copy[i] = new Relation(relations[i].getRelation() , relations[i].getRightNode());
         copy[i].setRoleName(relations[i].getRoleName());
         // Copied after the constructor because dialogs live on the nodes it creates; with no
         // relation entity the call does nothing, which matches a source whose getter returned
         // null.
         copy[i].setRelationDialog(relations[i].getRelationDialog());
         copy[i].setRightDialog(relations[i].getRightDialog());
         // An unset source table name arrives here as "default", so the copy stores "default"
         // where the original held null; getTableName returns the same value for both.
         copy[i].setTableName(relations[i].getTableName());
         copy[i].setRelationName(relations[i].getRelationName());
         copy[i].setTableType(relations[i].getTableType());
         // Recursion ends at relations whose getChildren is empty.
         copy[i].addRelations(copy(relations[i].getChildren()));
      }
      return copy;
   }

   public void removeRelation(Relation relation) {
      destinationNode.remove(relation);
   }

   @JsonIgnore
   public void setRelations(Relation[] relation)
   {
      // Clears the existing children first, so the array replaces them instead of adding to them.
      destinationNode.removeAll();
      addRelations(relation);
   }

   public void setRelation(Entity relation) {
      // Builds a new wrapper, so a dialog set on the previous relation node is no longer reachable
      // through this relation.
      this.relation = new EntityNode(relation);
   }

   public void setDestinationNode(Entity destinationNode) {
      // Builds a new wrapper, so children and dialog attached to the previous destination node are
      // no longer reachable here.
      this.destinationNode = new EntityNode(destinationNode);
   }

   public String toString() {
      return "Relation{" +
              "roleName='" + roleName + '\'' +
              ", relationName='" + relationName + '\'' +
              ", relation=" + relation +
              ", destinationNode=" + destinationNode +
              '}';
   }
}
