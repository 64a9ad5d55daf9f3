/*
 * Writes an REntity as a hand-built JSON object and reads it back member by member into a new
 * REntity. Nested values go through the context by declared type: the ID as ClientIDAttribute, the
 * icon as RImageAttribute, each attribute as Attribute and the relation counts as a map of
 * integers. RDialogSerializer also calls the two static attribute helpers, so entities and dialogs
 * share one attributes encoding.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.restful.RAttributeKey;
import com.valrotra.datamodel.restful.REntity;
import com.valrotra.datamodel.restful.RImageAttribute;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes an REntity as {"_t":"Entity","ID":<Id>,"display":...,"icon":<ImageAttribute>,
 * "attributes":{"SYS$name":<Attribute>,...},"availableRelations":{"Role":n}}.
 */
public class REntitySerializer implements JsonSerializer<REntity>, JsonDeserializer<REntity> {

	/**
	 * Generic type of the availableRelations map, kept as a TypeToken so the context reads its
	 * values as Integer and not as a general number type.
	 */
	private static final Type RELATION_COUNTS = new TypeToken<Map<String, Integer>>() { }.getType();

	@Override
	public JsonElement serialize(REntity entity, Type type, JsonSerializationContext context) {
		JsonObject json = new JsonObject();
		// The tag is whatever getContentType returns, not a fixed text as in RDialogSerializer.
		json.addProperty("_t", entity.getContentType());
		json.add("ID", context.serialize(entity.getID(), ClientIDAttribute.class));
		// display is serialized by its runtime type, and a null display becomes JSON null.
		json.add("display", context.serialize(entity.getDisplay()));
		json.add("icon", context.serialize(entity.getIcon(), RImageAttribute.class));
		json.add("attributes", serializeAttributes(entity.getAttributes(), context));
		json.add("availableRelations", context.serialize(entity.getAvailableRelations(), RELATION_COUNTS));
		return json;
	}

	@Override
	public REntity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		REntity entity = new REntity();
		// ID and icon are set even when the member is JSON null; null is then stored.
		if (object.has("ID")) {
			entity.setID(context.deserialize(object.get("ID"), ClientIDAttribute.class));
		}
		// display is read with getAsString only when it is not JSON null, so a null leaves the
		// field as new REntity() sets it.
		if (object.has("display") && !object.get("display").isJsonNull()) {
			entity.setDisplay(object.get("display").getAsString());
		}
		if (object.has("icon")) {
			entity.setIcon(context.deserialize(object.get("icon"), RImageAttribute.class));
		}
		if (object.has("attributes")) {
			// Attributes are added to the map the new entity already holds, where
			// RDialogSerializer replaces the map through setAttributes.
			entity.getAttributes().putAll(deserializeAttributes(object.get("attributes"), context));
		}
		if (object.has("availableRelations") && !object.get("availableRelations").isJsonNull()) {
			// A JSON null relation map is skipped, since putAll of a null map would throw.
			entity.getAvailableRelations().putAll(context.deserialize(object.get("availableRelations"), RELATION_COUNTS));
		}
		return entity;
	}

	/**
	 * The attributes of an entity or dialog, keyed by the string form of their keys; also used by
	 * RDialogSerializer.
	 */
	static JsonObject serializeAttributes(Map<String, Attribute> attributes, JsonSerializationContext context) {
		// Entries are written in the map's iteration order, so an ordered map keeps its attribute
		// order in the JSON.
		JsonObject json = new JsonObject();
		for (Map.Entry<String, Attribute> entry : attributes.entrySet()) {
			// Each value is serialized with the declared type Attribute, so it goes through the
			// Attribute adapter rather than by its runtime class. The map key is written as it is.
			json.add(entry.getKey(), context.serialize(entry.getValue(), Attribute.class));
		}
		return json;
	}

	/**
	 * Keeps the order of the JSON object; an attribute without key gets the one its entry names.
	 */
	static Map<String, Attribute> deserializeAttributes(JsonElement json, JsonDeserializationContext context) {
		Map<String, Attribute> attributes = new LinkedHashMap<>();
		// JSON null gives an empty map rather than null, so callers can putAll it or set it
		// without a check.
		if (json.isJsonNull()) {
			return attributes;
		}
		for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
			// A JSON null value yields null and is still stored under its key.
			Attribute attribute = context.deserialize(entry.getValue(), Attribute.class);
			if (attribute != null && attribute.getKey() == null) {
				// E.g. an entry "SYSTEM$name": {...} whose attribute has no key gets the key
				// parsed from SYSTEM$name.
				attribute.setKey(RAttributeKey.unmarshalRAttributeKey(entry.getKey(), null));
			}
			attributes.put(entry.getKey(), attribute);
		}
		return attributes;
	}
}
