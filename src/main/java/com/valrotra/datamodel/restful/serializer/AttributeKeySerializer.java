/*
 * Gson adapter that writes an AttributeKey as one JSON string and reads it back by parsing that
 * string with RAttributeKey. A key therefore has the same text form as the attribute map keys that
 * REntitySerializer parses.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.restful.RAttributeKey;

import java.lang.reflect.Type;

/**
 * An AttributeKey travels as its string form SYSTEM$name[$identifier[$form]].
 */
public class AttributeKeySerializer implements JsonSerializer<AttributeKey>, JsonDeserializer<AttributeKey> {

	@Override
	public JsonElement serialize(AttributeKey key, Type type, JsonSerializationContext context) {
		// The second argument is null here and in deserialize, the same as in
		// REntitySerializer.deserializeAttributes.
		return new JsonPrimitive(RAttributeKey.marshalAttributeKeyToString(key, null));
	}

	@Override
	public AttributeKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// getAsString throws on a JSON object, so the key must arrive as a plain string.
		return RAttributeKey.unmarshalRAttributeKey(json.getAsString(), null);
	}
}
