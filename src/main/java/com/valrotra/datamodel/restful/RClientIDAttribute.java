/*
 * Transfer form of a ClientIDAttribute: a string representation, an id-data map, the supported
 * entity types and an entity type. marshal fills these from the ClientIDAttribute and uses its
 * short representation as the string form. unmarshal constructs a ClientIDAttribute from the
 * string form, then copies the id data and the supported types onto it.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RClientIDAttribute implements IRUnmarshallable {
	String _t = "Id";
	String stringRepresentation;
	/**
	 * Unless setIdData replaces it, a TreeMap keeps the id-data entries sorted by key, so
	 * unmarshal applies them in key order.
	 */
	Map<String,String> idData = new TreeMap<String,String>();
	private List<EntityType> supportedTypes = new ArrayList<EntityType>(2);

	   /**
	    * Defaults to EntityType.NULL_TYPE until marshal sets it from the source id.
	    */
	   private EntityType type = EntityType.NULL_TYPE;


	public RClientIDAttribute() {}
	public RClientIDAttribute(String stringRepresentation) {
		this.stringRepresentation = stringRepresentation;
	}
	public String getStringRepresentation() {
		return stringRepresentation;
	}
	public void setStringRepresentation(String stringRepresentation) {
		this.stringRepresentation = stringRepresentation;
	}
	public Map<String,String> getIdData() {
		return idData;
	}
	public void setIdData(Map<String,String> idData) {
		this.idData = idData;
	}
	@Override
	public ClientIDAttribute unmarshal() {
		ClientIDAttribute id = new ClientIDAttribute(getStringRepresentation());
		// Each id-data entry is set on the new id one at a time.
		for(Map.Entry<String,String> entry: getIdData().entrySet()){
			id.setIdData(entry.getKey(), entry.getValue());
		}
		id.setSupportedTypes(getSupportedTypes());
		return id;
	}

	public static RClientIDAttribute marshal(ClientIDAttribute id){
		RClientIDAttribute result = new RClientIDAttribute(id.getShortRepresentation());
		result.setIdData(id.getIdDataMap());
		result.setSupportedTypes(id.getSupportedTypes());
		result.setType(id.getType());
		return result;
	}
	public List<EntityType> getSupportedTypes() {
		return supportedTypes;
	}
	public void setSupportedTypes(List<EntityType> supportedTypes) {
		this.supportedTypes = supportedTypes;
	}
	public EntityType getType() {
		return type;
	}
	public void setType(EntityType type) {
		this.type = type;
	}
	
}
