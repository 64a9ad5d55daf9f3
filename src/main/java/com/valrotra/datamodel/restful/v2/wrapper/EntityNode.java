/*
 * Holds an entity for JSON: its attributes kept as raw JsonElements, its client ID, and relation
 * names mapped to integers. Attributes are decoded only when asked for, either as strings or
 * through a Gson instance the caller passes in.
 */
package com.valrotra.datamodel.restful.v2.wrapper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class EntityNode {

	/**
	 * Values stay as raw JSON so each attribute can be decoded later to whatever type the caller
	 * asks for.
	 */
	Map<String, JsonElement> attributes = Collections.synchronizedMap(new HashMap<>());
	private ClientIDAttribute ID;
	private Map<String, Integer> availableRelations = Collections.synchronizedMap(new HashMap<String, Integer>(4));

	public Map<String, JsonElement> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, JsonElement> attributes) {
		this.attributes = attributes;
	}

	public ClientIDAttribute getID() {
		return ID;
	}

	public void setID(ClientIDAttribute ID) {
		this.ID = ID;
	}

	public Map<String, Integer> getAvailableRelations() {
		return availableRelations;
	}

	public void setAvailableRelations(Map<String, Integer> availableRelations) {
		this.availableRelations = availableRelations;
	}

	public String getStringAttribute(String key) {
		JsonElement e = attributes.get(key);
		if (e == null) {
			return null;
		} else {
			// getAsString throws for JSON objects, arrays and JSON null. Only absent keys give
			// null.
			return e.getAsString();
		}
	}

	public <T> T get(Class<T> classOfT, String name, Gson gson) {
		if (attributes.get(name) == null) {
			return null;
		}
		// A stored JSON null passes the check above. Gson then decodes it to null.
		return gson.fromJson(attributes.get(name), classOfT);
	}
}
