/*
 * Builds the JSON of an RDialog by hand and reads it back member by member. Members present in the
 * input are set, and absent ones keep what new RDialog() gives them. The attributes object goes
 * through the static serializeAttributes and deserializeAttributes of REntitySerializer, so
 * dialogs and entities encode attributes the same way.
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
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.RAttributeType;
import com.valrotra.datamodel.restful.RDialog;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;

/**
 * Writes an RDialog as {"_t":"Dialog","entityType":<EntityType>,"attributes":{"SYS$name":
 * <Attribute>,...},"attributeTypes":{"SYS$name":<AttributeType>,...}}, keeping the order of the
 * attributes.
 */
public class RDialogSerializer implements JsonSerializer<RDialog>, JsonDeserializer<RDialog> {

	/**
	 * The TypeToken keeps the generic type LinkedHashMap<String, RAttributeType>. The context
	 * needs it to write each value as RAttributeType and to read the entries back in input order.
	 */
	private static final Type ATTRIBUTE_TYPES = new TypeToken<LinkedHashMap<String, RAttributeType>>() { }.getType();

	@Override
	public JsonElement serialize(RDialog dialog, Type type, JsonSerializationContext context) {
		JsonObject json = new JsonObject();
		// The tag is fixed, unlike REntitySerializer, which takes it from the entity's
		// getContentType.
		json.addProperty("_t", "Dialog");
		json.add("entityType", context.serialize(dialog.getEntityType(), EntityType.class));
		json.add("attributes", REntitySerializer.serializeAttributes(dialog.getAttributes(), context));
		// Serializing with ATTRIBUTE_TYPES writes each value by its declared type RAttributeType,
		// not by its runtime class.
		json.add("attributeTypes", context.serialize(dialog.getAttributeTypes(), ATTRIBUTE_TYPES));
		return json;
	}

	@Override
	public RDialog deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		RDialog dialog = new RDialog();
		// Each member is optional, so a missing entityType leaves the dialog's entity type unset.
		if (object.has("entityType")) {
			dialog.setEntityType(context.deserialize(object.get("entityType"), EntityType.class));
		}
		if (object.has("attributes")) {
			// deserializeAttributes returns an empty map for JSON null, so a null attributes
			// member sets an empty map rather than null.
			dialog.setAttributes(REntitySerializer.deserializeAttributes(object.get("attributes"), context));
		}
		// attributeTypes needs its own null check, because a JSON null would deserialize to null
		// and setAttributeTypes would store it.
		if (object.has("attributeTypes") && !object.get("attributeTypes").isJsonNull()) {
			dialog.setAttributeTypes(context.deserialize(object.get("attributeTypes"), ATTRIBUTE_TYPES));
		}
		return dialog;
	}
}
