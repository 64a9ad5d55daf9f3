/*
 * Holds a ClientIDAttribute for JSON: its short representation, its ID data map and its supported
 * entity types. unmarshal rebuilds the attribute, setting each ID data entry one at a time.
 */
package com.valrotra.datamodel.restful.v2.wrapper;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class ClientIDNode {

	String value;
	Map<String, String> idData = new TreeMap<>();
	List<EntityType> supportedTypes = null;

	public ClientIDNode(String shortRepresentation) {
		this.value = shortRepresentation;
	}

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public Map<String, String> getIdData() { return idData; }
	public void setIdData(Map<String, String> idData) { this.idData = idData; }

	public static ClientIDNode marshal(ClientIDAttribute id) {
		ClientIDNode result = new ClientIDNode(id.getShortRepresentation());
		result.setIdData(id.getIdDataMap());
		// The version stamp is removed from the ID data before it is sent, so a rebuilt ID never
		// has it.
		result.getIdData().remove("versionStamp");
		// An empty type list leaves the field null, so Gson leaves it out under its default
		// settings.
		if (!id.getSupportedTypes().isEmpty()) {
			result.supportedTypes = id.getSupportedTypes();
		}
		return result;
	}

	public ClientIDAttribute unmarshal() {
		ClientIDAttribute id = new ClientIDAttribute(getValue());
		// If the ID data is null, the ID is returned before supported types are applied, so any
		// types in the node are dropped.
		if(getIdData() == null){
			return id;
		}
		for (Map.Entry<String, String> entry : getIdData().entrySet()) {
			id.setIdData(entry.getKey(), entry.getValue());
		}
		if (supportedTypes != null) {
			id.setSupportedTypes(supportedTypes);
		}
		return id;
	}
}
