/*
 * Gson adapter that routes Attribute values through RAttribute. Writing marshals the attribute and
 * lets the context serialize the RAttribute; reading does the reverse. REntitySerializer calls it
 * for each entry of an attributes object.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.restful.RAttribute;

import java.lang.reflect.Type;

/**
 * An Attribute travels as its RAttribute, i.e. with key and type tag.
 */
public class AttributeSerializer implements JsonSerializer<Attribute>, JsonDeserializer<Attribute> {

	@Override
	public JsonElement serialize(Attribute attribute, Type type, JsonSerializationContext context) {
		// The explicit RAttribute.class makes the context use the adapter for RAttribute instead
		// of looking up Attribute again.
		return context.serialize(RAttribute.marshalAttribute(attribute), RAttribute.class);
	}

	@Override
	public Attribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		RAttribute attribute = context.deserialize(json, RAttribute.class);
		// A JSON null gives a null RAttribute, so null is returned without calling unmarshal.
		// REntitySerializer.deserializeAttributes also checks for null before it sets a missing
		// key.
		return attribute == null ? null : attribute.unmarshal();
	}
}
