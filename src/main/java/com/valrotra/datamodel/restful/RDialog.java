/*
 * Transfer form of a Dialog keyed by strings. Attributes and attribute types are stored in
 * insertion-ordered maps whose keys come from RAttributeKey.marshalAttributeKeyToString.
 * marshalDialog copies the dialog's entity type, attributes and converted attribute types into a
 * new RDialog. unmarshal rebuilds a Dialog by re-adding each attribute and by turning each key
 * string back into an AttributeKey for its type. Attributes stay Attribute objects, while types go
 * through RAttributeType.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RDialog implements IRUnmarshallable {
	String _t = "Dialog";
	EntityType entityType;
	/**
	 * LinkedHashMap keeps the attributes in the order they were put, so unmarshal adds them to the
	 * Dialog in that order.
	 */
	Map<String,Attribute> attributes = new LinkedHashMap<String,Attribute>();
	Map<String,RAttributeType> attributeTypes = new LinkedHashMap<String,RAttributeType>();

	public RDialog() {		
	}
	public RDialog(String system, String type) {
		entityType = EntityType.getInstance(system, type);
	}
	public RDialog(EntityType entityType) {
		this.entityType = entityType;
	}

	public static RDialog marshalDialog(Dialog d) {
		RDialog d2 = new RDialog();
		d2.setEntityType(d.getType());
		List<Attribute> attriblist = d.getAttributeList();
		if (attriblist!=null) {
			for (Attribute a:attriblist) {
				// If two attributes' keys marshal to the same string, only one entry remains: the
				// later one replaces the earlier.
				d2.getAttributes().put(RAttributeKey.marshalAttributeKeyToString(a.getKey(),null), a);
			}
		}
		Map<AttributeKey,AttributeType> types = d.getAttributeTypes();
		if (types!=null) {
			// A new map replaces the default one only when the dialog has attribute types;
			// otherwise the empty default stays.
			Map<String,RAttributeType> rtypes = new LinkedHashMap<String,RAttributeType>();
			for (AttributeKey key:types.keySet()) {
				AttributeType t = types.get(key);
				rtypes.put(RAttributeKey.marshalAttributeKeyToString(key,null), RAttributeType.marshalAttributeType(t));
			}
			d2.setAttributeTypes(rtypes);
		}
		return d2;
	}
	public Map<String, Attribute> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, Attribute> attributes) {
		this.attributes = attributes;
	}
	public Map<String,RAttributeType> getAttributeTypes() {
		return attributeTypes;
	}
	public void setAttributeTypes(Map<String,RAttributeType> attributeTypes) {
		this.attributeTypes = attributeTypes;
	}
	public EntityType getEntityType() {
		return entityType;
	}
	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}
	public Attribute setAttribute(AttributeKey key,Object value) {
		Attribute attribute = new Attribute(key, value);
		attributes.put(RAttributeKey.marshalAttributeKeyToString(key,null), attribute);
		return attribute;
	}
	public Object getAttribute(String system,String name) {
		// Looks up by system and name joined with "$", and returns null when no attribute is
		// stored under that string.
		String keyString = system+"$"+name;
		return attributes.get(keyString);
	}
	
	public Dialog unmarshal() {
		Dialog d = new Dialog();
		// A null entity type leaves the Dialog's type unset.
		if (entityType!=null)
			d.setType(entityType);
		if (attributes!=null) {
			for(String attributeKey:attributes.keySet()){
				d.addAttribute(attributes.get(attributeKey));
			}
		}
		if (attributeTypes!=null) {
			for(String attributeKey:attributeTypes.keySet()){
				// Each key string is parsed back into an AttributeKey before its type is
				// unmarshalled and added.
				AttributeKey key = RAttributeKey.unmarshalRAttributeKey(attributeKey,null);
				d.addAttributeType(key, attributeTypes.get(attributeKey).unmarshal());
			}
		}
		return d;
	}
	
	
	
	

}
