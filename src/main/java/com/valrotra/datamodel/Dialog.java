/*
 * Holds a dialog's attributes in an insertion-ordered list, plus a map from attribute key to
 * attribute type. Reads find the first attribute whose key matches a possibly wildcarded key.
 * Writes go through addAttribute, which first drops any attribute with an equal key, so each exact
 * key appears at most once. update, overwriteAttributes and setValuesFromEntity merge values from
 * another Dialog or an Entity. createNode and load turn the attributes into a configuration tree
 * and back. The deprecated type field supplies the default system that the two-argument
 * setAttribute uses.
 */
package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valrotra.client.webservice.SessionConfiguration;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dialog implements Serializable, AttributeContainer, AttributeContainerV2 {

   private static final Logger log = LoggerFactory.getLogger(Dialog.class);
   @JsonIgnore
   private Map<AttributeKey, AttributeType> attributeTypes = Collections.synchronizedMap(new HashMap<AttributeKey, AttributeType>());
   @JsonIgnore
   private List<Attribute> attributes = Collections.synchronizedList(new ArrayList<Attribute>());
   @Deprecated
   @JsonIgnore
   EntityType type = EntityType.NULL_TYPE;
   
   /**
    * Responsible for Serialisation.
    */
   private static final long serialVersionUID = -5150653575681301702L;

   public void reset()
   {
      // The loop runs over the copy that getAttributeList returns. It clears each attribute's
      // value but removes nothing.
      for(Attribute attribute : getAttributeList()){
    	  attribute.setValue(null);
      }
   }

   @JsonIgnore
   public Map<AttributeKey, AttributeType> getAttributeTypes()
   {
      return attributeTypes;
   }

   @JsonIgnore
   public void setAttributeTypes(Map<AttributeKey, AttributeType> attributes)
   {
      this.attributeTypes = attributes;
   }

   /**
    * Tries the exact key first. If that misses and the key has an identifier, it retries with the
    * same name and system and a null identifier. For example, a miss on (Name, A, 7) falls back to
    * (Name, A, null). A hit returns a clone, never the stored instance. A key without an
    * identifier returns null without the warning.
    */
   public AttributeType getDialogType(AttributeKey key)
   {
      try
      {
         if (attributeTypes.get(key) != null)
         {
            return attributeTypes.get(key).clone();
         }
         else if(!key.hasIdentifier())
         {
            return null;
         }

         key = AttributeKey.getInstance(key.getName(),key.getSystem(),null);
         if (attributeTypes.get(key) != null)
         {
            return attributeTypes.get(key).clone();
         }

         log.warn("Dialog AttributeType for attribute {} is null.", key);
      }
      catch (CloneNotSupportedException e)
      {
         log.error(e.getMessage(), e);
      }

      return null;
   }

   public void addAttributeType(AttributeKey key, AttributeType attributeType)
   {
      this.attributeTypes.put(key, attributeType);
   }

   public Dialog()
   {		
   }

   public Dialog(Attribute[] attributes)
   {
      this();
      this.setDialogAttributes(attributes);
   }

   @Override
   public String toString()
   {
      return "<dialog>" + " Attributes: " + attributes.toString() + "  Attribute Types:" + attributeTypes.toString() + "</dialog>";
   }


   @JsonIgnore
   public void setDialogAttributes(Attribute[] dialogAttributes)
   {
      // Replaces the whole list with the given attributes in array order. Unlike addAttribute, it
      // does not drop duplicate keys.
      this.attributes = new ArrayList<>(Arrays.asList(dialogAttributes));
   }


   public Attribute[] getDialogAttributes()
   {
      return this.attributes.toArray(new Attribute[0]);
   }

   /**
    * Keeps, in list order, the attributes whose system is one of the given names. The comparison
    * is exact and case-sensitive, and an empty name array gives an empty result.
    */
   public Attribute[] getDialogAttributes(String[] adapterNameList) {
      List<Attribute> adapterAttributes = new ArrayList<>();
      List<String> adapterNames = Arrays.asList(adapterNameList);
      Attribute[] all = this.getDialogAttributes();
      for(Attribute attribute : all){
          if(adapterNames.contains(attribute.getSystem())){
              adapterAttributes.add(attribute);
          }
      }
      return adapterAttributes.toArray(new Attribute[0]);
   }

   @Override
   public boolean hasAttribute(String name) {
      return (getAttribute(name, "*") != null);
   }
   @Override
   public Attribute getAttribute(String name)
   {
      return this.getAttribute(name, "*");
   }

   @Override
   public void addAttribute(Attribute newAttribute) {
       // Removing by equal key before appending replaces an existing attribute and moves it to the
       // end of the list. Later lookups that match several attributes can therefore return a
       // different one.
       removeAttribute(newAttribute.getKey());
       this.attributes.add(newAttribute);
   }

   @Override
   public Attribute getAttribute(String name, String system)
   {
      // The key carries "*" for the system and for both trailing parts, so only the name and the
      // given system narrow the search.
      return getAttribute(AttributeKey.getInstance(name, system, "*", "*"));		
   }

   @Override
   public Attribute getAttribute(AttributeKey key) {
      Attribute result = null;
      // Scans a snapshot in list order and returns the first attribute whose key matches. Returns
      // null when nothing matches.
      for(Attribute attribute : getAttributeList()){
          if(attribute.getKey().matches(key)) {
              result = attribute;
              break;
          }
      }
      return result;
   }


   @JsonIgnore
   public Iterator<Attribute> getAttributes() {
      return getAttributeList().iterator();
   }
   
   @Override
   @JsonIgnore
   public List<Attribute> getAttributeList(){
	   // Returns a new list on each call. Callers can iterate it while this dialog's own list is
	   // changed, for example by the remove methods below.
	   return new ArrayList<>(this.attributes);
   }


   public void update(Dialog dialog)
   {
      // Each incoming attribute replaces one with an equal key. Its type is copied too, even when
      // the source has none, in which case null is stored under that key.
      Attribute[] newAttributes = dialog.getDialogAttributes();

      for (Attribute newAttribute : newAttributes)
      {
         this.addAttribute(newAttribute);
         this.addAttributeType(newAttribute.getKey(), dialog.getDialogType(newAttribute.getKey()));

      }
   }

   public Entity asEntity()
   {
      Entity e = new Entity();
      e.setAttributes(this.getDialogAttributes());

      return e;
   }

   /**
    * Filters on the key's form by equality, not by wildcard. With form null, only attributes whose
    * form is also null are returned. With "main", only those whose form equals "main" are
    * returned.
    */
   public List<Attribute> getAttributesByForm(String form)
   {

      List<Attribute> result = new ArrayList<>();
      for(Attribute attribute : this.getAttributeList()){
          if (form == null)
          {
              if (attribute.getKey().getForm() == null)
              {
                  result.add(attribute);
              }
          }
          else if (form.equals(attribute.getKey().getForm()))
          {
              result.add(attribute);
          }
      }

      return result;     
   }

   public String getStringAttribute(String name, String system) 
   {
      Attribute a = getAttribute(name, system);
      if (a == null) 
      {
         return null;
      } 
      else 
      {
         return a.getStringValue();
      }
   }

   /**
    * Returns defaultValue only when no attribute matches. An attribute that exists with a null
    * string value still returns null.
    */
   public String getStringAttribute(String name, String system, String defaultValue) 
   {
      Attribute a = getAttribute(name, system);
      if (a == null) 
      {
         return defaultValue;
      } 
      else 
      {
         return a.getStringValue();
      }
   }

   public void overwriteAttributes(Dialog additionalDialogAttributes, boolean addMissingAttributes) {
      overwriteAttributes(additionalDialogAttributes,addMissingAttributes, false);
   }

   @Deprecated
   public void overwriteAttributes(Dialog additionalDialogAttributes, boolean addMissingAttributes, boolean keepModifiedAttributes) {
	   if(additionalDialogAttributes != null) {
		   Attribute[] attibutes = additionalDialogAttributes.getDialogAttributes();
		   for(Attribute attibute: attibutes) {
			   // The existence check uses wildcard matching, while addAttribute replaces only an
			   // attribute with an equal key.
			   if(hasAttribute(attibute.getKey())) {
			      //Adapter could modify value prior this action. If keepModifiedAttributes == true, we are retaining original value.
				   if(!keepModifiedAttributes || !getAttribute(attibute.getKey()).isModified()) { 
					   addAttribute(attibute);
				   }
			   }
			   else {
				   // Incoming attributes with no match are added only when addMissingAttributes is
				   // true. Otherwise they are dropped.
				   if(addMissingAttributes) {
					   addAttribute(attibute);
				   }
			   }
		   }
		   // Every type of the source is copied, overwriting existing entries, whatever happened
		   // to the attributes themselves.
		   for(AttributeKey attributeKey : additionalDialogAttributes.getAttributeTypes().keySet()) {
			   addAttributeType(attributeKey,additionalDialogAttributes.getAttributeTypes().get(attributeKey));
		   }
	   }
   }

   public void dumpModifiedAttributes() {
	   for(Attribute attribute : getAttributeList()) {
		   if(attribute.isModified()) {
			   if(log.isDebugEnabled()) {
				   log.debug("Modified:{}",attribute);
			   }
		   }
	   }
   }

   @JsonIgnore
   public void setValuesFromEntity(Entity dialogEntity) {
      // copy values only for attributes the dialog already has
      Iterator<Attribute> attrs = dialogEntity.getAttributeIterator();
      while(attrs.hasNext()) {
         Attribute attribute = attrs.next();
         if (hasAttribute(attribute.getKey())) {
            addAttribute(attribute);
         }
      }
   }

   @Override
   public boolean hasAttribute(AttributeKey key) {
      return getAttribute(key) != null;
   }

   @Deprecated
   public @JsonIgnore SessionConfiguration getSessionConfiguration() {
      // Always returns null after logging a warning.
      log.warn("SessionConfiguration from dialog is deprecated! This will always return null!!!");

      return null;
   }

   /**
    * Will remove attribute form dialog with exact matching entity key.
    * 
    * @param key - exact entity key for the attribute to remove
    */
   @Override
   public void removeAttribute(AttributeKey key) {
      // Removes only the first attribute whose key is equal, not merely matching. Iterating the
      // snapshot lets it remove from the live list without a ConcurrentModificationException.
      for(Attribute attribute : getAttributeList()){
         if(attribute != null && key.equals(attribute.getKey())) {
        	 attributes.remove(attribute);
             return;
         }
      }
   }
   
   /**
    * Will remove attribute form dialog with matching 'name'
    * 
    * @param name - name of the attributes to remove
    */
   @Override
   public void removeAttribute(String name) {
      // Removes every attribute with this name, whatever its system, identifier or form. Null
      // entries in the list are skipped.
      for(Attribute attribute : getAttributeList()){
         if(attribute != null && name.equals(attribute.getKey().getName())) {
        	 attributes.remove(attribute);
         }
      }
   }

   /**
    * Produces a "dialog" node with four attributes and a single "form" child holding one
    * "attribute" child per attribute. This is the layout load reads back.
    */
   public CfgNode createNode(String command, String system, String type, String dialog)
   {
      ListNode dialogNode = new ListNode("dialog");

      dialogNode.setAttribute("command", command);
      dialogNode.setAttribute("system", system);
      dialogNode.setAttribute("type", type);
      dialogNode.setAttribute("path", dialog);

      ListNode form = new ListNode("form");
      dialogNode.addChild(form);

      for(Attribute attribute : getAttributeList())
      {
         form.addChild(attribute.createNode("attribute"));
      }

      return dialogNode;
   }

   public void load(CfgNode node)
   {
      // Reads every "form" child and each of its "attribute" children in order. Because
      // addAttribute is used, a later attribute with an equal key replaces an earlier one.
      // Existing attributes with other keys are kept.
      CfgNode[] forms = node.getChildren("form");
      for(CfgNode form : forms){
          CfgNode[] attributes = form.getChildren("attribute");
          for(CfgNode attributeNode : attributes){
              Attribute attribute = Attribute.load(attributeNode);
              addAttribute(attribute);
          }
      }
   }

   public boolean hasAttributes()
   {
      return !attributes.isEmpty();
   }

   public String prettyPrint()
   {
      ArrayList<Attribute> attributes = new ArrayList<>(this.attributes);
      // Sorting by the key's string form makes the dump order stable, whatever the insertion
      // order.
      attributes.sort(Comparator.comparing(a -> a.getKey().toString()));
      Iterator<Attribute> it = attributes.iterator();
      StringBuilder buff = new StringBuilder();
      StringBuilder nullAttributeNames = new StringBuilder();
      StringBuilder typeBuffer = new StringBuilder();
      buff.append("Dump Dialog:\n");
      for (Iterator<Attribute> i = it; i.hasNext();)
      {
         Attribute o = i.next();
         StringBuilder key = new StringBuilder(o.getKey().toString());
         // mask password values
         Object value = Attribute.isPasswordAttribute(key.toString())?"*********":o.getValue();
         // Pads the key to 30 characters, so a 12-character key gets 18 spaces. Keys that are
         // already longer stay as they are.
         while (key.length() < 30)
         {
            key.append(" ");
         }
         if (value != null)
         {
            buff.append("Attribute:").append(key).append(" " + "\t\t")
            .append("Value:").append(value).append(o.isModified()?" (*)":"").append("\n");
         }
         else
         {
            // Attributes whose value is null are not printed in the main list. Their keys are
            // gathered into a separate "Null/empty values" line instead. Password values are
            // masked before this check, so they never land here.
            nullAttributeNames.append(o.getKey()).append(" ");
         }

         if (getDialogType(o.getKey()) != null)
         {
            // Types are looked up through getDialogType, so a type registered under the key
            // without an identifier also counts.
            typeBuffer.append(getDialogType(o.getKey())).append(" ");
         }
      }
      if (!nullAttributeNames.toString().isEmpty())
      {
         buff.append("Null/empty values in:\n").append(nullAttributeNames).append("\n");
      }
      if (!typeBuffer.toString().isEmpty())
      {
         buff.append("Types:\n").append(typeBuffer);
      }
      return(buff.toString());
   }
   public @JsonIgnore boolean isDialogModified(){
      for(Attribute a : getAttributeList()) {
         if(a.isModified()) {
            return true;
         }
      }
      return false;
   }


   public EntityType getType()
   {
      return this.type;
   }

   public @JsonIgnore String getDefaultSystem(){
      // Returns null when type was set to null.
      if(type == null)
         return null;
      return this.type.getSystem();
   }

   public void setType(EntityType type)
   {
      this.type = type;
   }

   public void setDefaultSystem(String system){
      // Keeps the type part of NULL_TYPE and sets only the system.
      this.type = EntityType.getInstance(system, EntityType.NULL_TYPE.getType());
   }

   ////////////////////////////////////////////////////////
   //  Constructors
   ////////////////////////////////////////////////////////
   @Deprecated
   public Dialog(EntityType type){
      this.type = type;
   }

   public Dialog(String system ){
      this.setDefaultSystem(system);
   }


   /**
    * Returns this so calls can be chained. The attribute takes the default system, which is null
    * when no type is set.
    */
   public Dialog setAttribute(String name, Object value) {
      this.addAttribute(new Attribute(name, this.getDefaultSystem(), value, true));
      return this;
   }

   public Dialog setAttribute(String name, String system, Object value) {
      this.addAttribute(new Attribute(name, system, value, true));
      return this;
   }


}
