/*
 * Keeps an entity's attributes in a synchronized hash map keyed by attribute key, so each key
 * holds one attribute and the order is not defined. Lookups try the exact key first. Only when the
 * system, identifier or form is "*" do they fall back to a locked scan for any matching key. The
 * entity's type and its supported types come from its ClientIDAttribute, and NULL_TYPE is used
 * while no ID is set. The entity also counts related entities per relation name. update merges
 * another entity into this one, clearing it first when the incoming ID carries the
 * "REFRESH_IDDATA" marker.
 */
package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Entity implements Serializable, AttributeContainer, AttributeContainerV2 {
    private static final long serialVersionUID = 5571163577798334310L;
    /**
     * Package-visible and final. update reads another entity's map directly through this field.
     */
    final Map<AttributeKey, Attribute> attributes = Collections.synchronizedMap(new HashMap<AttributeKey, Attribute>());
    private @JsonProperty("_id") ClientIDAttribute ID;
    /**
     * Maps a relation name to a count of related entities. Only a count above zero counts as
     * having the relation.
     */
    private final Map<String, Integer> availableRelations = Collections.synchronizedMap(new HashMap<String, Integer>(4));
    /**
     * Not serialized, so it is null after deserialization.
     */
    private transient Object serverSideIdentifier;

    public void setAvailableRelation(String name, int count) {
        availableRelations.put(name, count);
    }

    public boolean hasRelation(String name) {
        Integer rels = availableRelations.get(name);
        if(rels == null)
            return false;
        return rels > 0;
    }

    public Entity() {

    }

    public Entity(ClientIDAttribute ID) {
        this.ID = ID;
    }

    @Override
    public void addAttribute(Attribute attribute) {
        // Replaces any attribute stored under an equal key.
        attributes.put(attribute.getKey(), attribute);
    }

    public void addAttribute(String name, Object value) {
        // Uses the system of the entity's own type, which is NULL_TYPE's system while no ID is
        // set.
        addAttribute(new Attribute(name, getType().getSystem(), value));
    }

    @Override
    public Attribute getAttribute(String name, String system) 
    {
      return getAttribute(AttributeKey.getInstance(name, system, "*", "*"));
    }

    @Override
    public Attribute getAttribute(AttributeKey attributeKey) {
        //first try exact 
        Attribute result = attributes.get(attributeKey);
        if (result != null)
            return result;

        //wildcard system, id or form
        //the most expensive case - iterate over all and match keys flexibly
        if ((attributeKey.getSystem() != null && attributeKey.getSystem().equals("*")) ||
                (attributeKey.getIdentifier() != null && attributeKey.getIdentifier().equals("*")) ||
                (attributeKey.getForm() != null && attributeKey.getForm().equals("*")))
        {
            // This iterates the synchronized map's values while holding its lock.
            synchronized (attributes)
            {
                Iterator<Attribute> it = getAttributeIterator();
                while (it.hasNext())
                {
                    Attribute a = it.next();
                    if (a.getKey().matches(attributeKey))
                        return a;
                }
            }
        }

        return null;
    }

    public Attribute[] getAttributes(AttributeKey wildcardKey)
    {
        ArrayList<Attribute> list = new ArrayList<>();
        // Locks the map so the key scan and the get calls see one consistent state. The result
        // holds every match, not just the first.
        synchronized (attributes) {
            for(AttributeKey key : attributes.keySet()){
                if (key.matches(wildcardKey)){
                    list.add(attributes.get(key));
                }
            }
        }
        return list.toArray(new Attribute[0]);
    }
    
    public @JsonIgnore Attribute[] getAttributes() {
        return this.attributes.values().toArray(new Attribute[0]);
    }
    
    @Override
    @JsonIgnore
    public List<Attribute> getAttributeList() {
    	// Returns an unmodifiable copy. Callers may iterate it while the entity changes.
    	return List.copyOf(attributes.values());
    }

    @JsonIgnore
    public int getAttributeCount() {
        return this.attributes.size();
    }

    public @JsonIgnore Iterator<Attribute> getAttributeIterator() {
        // Returns an iterator over the live values. A caller iterating while other threads write
        // must hold the lock on the attributes map.
        return this.attributes.values().iterator();
    }

    public @JsonIgnore ClientIDAttribute getID() {
        return this.ID;
    }


    public String getStringAttribute(String name) 
    {
        // The entity's own system wins. With type system A and attributes A.Name and B.Name, this
        // returns A.Name's value. Only on a miss does the lookup fall back to any system.
        Attribute a = getAttribute(name, getType().getSystem());
        if (a != null) 
        {
            return a.getStringValue();
        } 
        
        Attribute result = getAttribute(name, "*");
        if (result == null) {
            return null;
        } else {
            return result.getStringValue();   
        }
    }

    public Entity getEntityAttribute(String name) 
    {
    	
        Attribute a = getSingleAttribute(name);
        if (a != null) 
        {
            return a.getEntityValue();
        }
        return null;
    }

    public String getAttributeDisplay(String name) {
        Attribute a = getAttribute(name, getType().getSystem());
        if (a != null) {
            return a.getDisplayedValue();
        }
        Attribute result = getAttribute(name, "*");
        if (result == null){
            return null;
        } else{
            return result.getDisplayedValue();
        }
    }

    public Attribute getSingleAttribute(String name) {
        Attribute a = getAttribute(name, getType().getSystem());
        if (a != null) {
            return a;
        }
        // The fallback can return an attribute from any system. Which one is not fixed when
        // several match.
        return getAttribute(name, "*");
    }
   
    @Override
    public Attribute getAttribute(String name) {
        return getSingleAttribute(name);
    }

    public @JsonIgnore EntityType getType() {
        // Without an ID the type is NULL_TYPE, never null.
        if (this.ID == null)
            return EntityType.NULL_TYPE;
        
        return this.ID.getType();
    }

    public @JsonIgnore void setAttributes(Attribute[] attributes) {
        for(Attribute attribute : attributes) {
            this.attributes.put(attribute.getKey(), attribute);
        }
    }

    public @JsonIgnore void setID(ClientIDAttribute ID) {
        this.ID = ID;
    }

    /**
     * Null and NULL_TYPE are ignored. With an ID, a different type throws IllegalStateException,
     * and an equal type changes nothing. Without an ID, a new ClientIDAttribute is built for the
     * type.
     */
    public void setType(EntityType type) {
        if (type == null) 
          return; 

        if (type.equals(EntityType.NULL_TYPE))
            return;

        if (this.getID() != null) {
            if (!this.getID().getType().equals(type))
                throw new IllegalStateException("Entity type does not match ID type");
        } else {
            this.setID(new ClientIDAttribute(type, false, ""));
        }
    }
    
   @Override
   public String toString() 
   {
      StringBuilder b = new StringBuilder();
      b.append("Entity(");
      b.append(this.getType())
              .append(",").append(this.getDisplay()).append(",").append(this.ID).append(',');

      // The map is sorted by attribute name into insertion order, so both loops below print in
      // name order.
      Map<AttributeKey, Attribute> sorted = attributes.entrySet()
              .stream()
              .sorted(Comparator.comparing(it -> it.getKey().getName()))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new
              ));

      // Attributes with a value are printed first. A null system is shown as "<null type>".
      for (Attribute attribute : sorted.values()) {
         if (attribute.getStringValue() == null || attribute.getStringValue().isEmpty())
            continue;
         String adapter = attribute.getSystem() == null ? "<null type>" : attribute.getSystem();
         b.append(adapter).append('.').append(attribute.getName())
         .append(":").append(attribute.getStringValue());
         b.append("; ");
      }

      // Attributes whose string value is null or empty follow the ones with values. Their system
      // is printed as is.
      for (Attribute attribute : sorted.values()) {
         if (attribute.getStringValue() != null && !attribute.getStringValue().isEmpty())
            continue;

         b.append(attribute.getSystem()).append('.').append(attribute.getName())
            .append(":").append(attribute.getStringValue());
         b.append("; ");
      }

      b.append(")");
      return b.toString();
   }
    
    public synchronized void update(Entity newEntity) 
    {
    	if (newEntity == null)
    		return;
    	
    	// With the refresh marker, this entity's attributes and relations are dropped, so the new
    	// entity replaces them rather than merging into them. Attributes and relations from
    	// newEntity overwrite entries under equal keys.
    	if (newEntity.getID().hasIdData("REFRESH_IDDATA")) {
    	   availableRelations.clear();
    	   attributes.clear();
    	}
    	
        attributes.putAll(newEntity.attributes);
        EntityType[] newSupportedTypes = newEntity.getSupportedTypes();

   	    // The incoming list always contains newEntity's own type. Adding it requires this entity
   	    // to have an ID, or addSupportedType throws IllegalStateException.
   	    for(EntityType type: newSupportedTypes) {
   		    addSupportedType(type);
   	    }
   	 
   	    Map<String, Integer> relations = newEntity.availableRelations;
   	    for(String o : relations.keySet()) {
   		    availableRelations.put(o, relations.get(o));
   	    }
    }

    public @JsonIgnore EntityType[] getSupportedTypes() {
        // The primary type comes first, then the ID's supported types in their order, without
        // duplicates. Without an ID the result holds only NULL_TYPE.
        List<EntityType> types = new ArrayList<>();
        types.add(this.getType());

        if (this.ID != null) {
            for(EntityType type : getID().getSupportedTypes()) {
                if (!types.contains(type)) {
                    types.add(type);
                }
            }
        }

        return types.toArray(new EntityType[0]);
    }
    
    public boolean isSupportedType(EntityType type){
        return Arrays.asList(this.getSupportedTypes()).contains(type) || (this.getType() != null && this.getType().equals(type));
    }

    public EntityType getType(String system) {
        // The primary type wins when its system equals the argument, null included. Otherwise the
        // first supported type with that system is returned, and none at all throws
        // IllegalArgumentException. This match is case-sensitive, while isSupportedSystem ignores
        // case.
        if (this.getType() != null && Objects.equals(this.getType().getSystem(), system)) {
            return this.getType();
        }
        
        for (EntityType type: this.getSupportedTypes()) {
            if (type.getSystem().equals(system)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Entity does not support entity type for system '" + system + "', types are: " + Arrays.toString(getSupportedTypes()));
   }
    
    public void addSupportedType(EntityType type) {
        if (ID != null) {
            this.ID.addSupportedType(type);
        } else {
            throw new IllegalStateException("ID object required for supported types");
        }
    }
    
   public boolean isSupportedSystem(String adapter)
   {
      for(EntityType type : this.getSupportedTypes())
         if(type.getSystem().equalsIgnoreCase(adapter))
            return true;
      return false;
   }

    @Override
    public boolean hasAttribute(AttributeKey key) {
        if (key == null)
            return false;
        return getAttribute(key) != null;
    }


    @Override
    public boolean hasAttribute(String name) {
        if (name == null)
            return false;
        return getAttribute(name, "*") != null;
    }

    public @JsonIgnore String getDisplay() 
   {
      // The first non-null value among DisplayedName, IDisplayedName, Name and Number is used,
      // each looked up with the entity's own system first. If none is found, the ID's string form
      // is returned, which is "null" when there is no ID.
      if (this.getStringAttribute("DisplayedName") != null) 
      {
            return this.getStringAttribute("DisplayedName");
      } else if (this.getStringAttribute("IDisplayedName") != null) 
      {      
            return this.getStringAttribute("IDisplayedName");
      } else if (this.getStringAttribute("Name") != null) 
      {
            return this.getStringAttribute("Name");
      } else if (this.getStringAttribute("Number") != null) 
      {
            return this.getStringAttribute("Number");
      } else 
      {
           return "" + getID();
    	}
    } 

    public void addAvailableRelations(Map<String, Integer> relations) 
    {
        for(String o : relations.keySet()) 
        {
            availableRelations.put(o, relations.get(o));
        }
    }

    public @JsonIgnore Map<String, Integer> getAvailableRelations() 
    {
        return availableRelations;
    }

    @Override
    public void removeAttribute(AttributeKey key) {
        this.attributes.remove(key);
    }

    @Override
    public void removeAttribute(String name) {
        // Removes the attribute with this name in every system, working from a copy so the map can
        // change during the loop.
        for(Attribute attribute : getAttributeList()){
           if(attribute != null && name.equals(attribute.getName())) {
              removeAttribute(attribute.getKey());
           }
        }
    }

    public @JsonIgnore ImageAttribute getIcon()
    {
       // A CommonModelTypes.ICON attribute wins. Otherwise each supported type's system is tried
       // in order with the key "Icon". An attribute whose image is null is skipped, and the search
       // goes on.
       if (this.hasAttribute(CommonModelTypes.ICON))
       {
          return this.getAttribute(CommonModelTypes.ICON).getImage();
       }
       else
       {
          EntityType[] types = this.getSupportedTypes();
          for(EntityType type : types)
          {
             if (this.hasAttribute(AttributeKey.getInstance("Icon", type.getSystem())))
             {
                ImageAttribute icon = this.getAttribute(AttributeKey.getInstance("Icon", type.getSystem())).getImage();
                if (icon != null)
                {
                   return icon;
                }
             }
          }
       }
       return null;
    }

   public boolean hasEntityType()
   {
      return this.getType() != null && this.getType().isValid();
   }

	public String prettyPrint() 
	{
		StringBuilder b = new StringBuilder();
		StringBuilder emptyAttributes = new StringBuilder();

		b.append("Dump Entity ");
		b.append(getType()).append(',').append(ID).append(':').append('\n');	
		// Iterates the live values without the map's lock and in hash order. Attributes with null
		// or empty values go to a trailing list instead of the main lines.
		for (Attribute attribute : attributes.values()) 
		{
			if(attribute.getStringValue() != null && !attribute.getStringValue().isEmpty())
			{
				StringBuilder key = new StringBuilder(attribute.getKey().toString());
				while (key.length() < 30) 
				{
					key.append(" ");
				}
				b.append("Key:").append(key)
				.append(" ").append( "\t" )
				.append("Value:'").append(attribute.getStringValue()).append("'");
				if(attribute.hasDisplayedValue()) {
					b.append(" Display:'").append(attribute.getDisplayedValue()).append("'");
				}
				b.append("\n");
			}
			else
			{
				emptyAttributes.append(attribute.getKey().toString());
				emptyAttributes.append("; ");
			}
		}
		return b + "Null or empty values in:\n" + emptyAttributes;
	}

    public boolean equalsId(Entity other) {
        if (other == null) return false;

        // Two entities that both have no ID count as equal here.
        return Objects.equals(this.getID(), other.getID());
    }

    public @Transient Object getServerSideIdentifier()
    {
        return serverSideIdentifier;
    }

    public void setServerSideIdentifier(Object serverSideIdentifier)
    {
        this.serverSideIdentifier = serverSideIdentifier;
    }
}
