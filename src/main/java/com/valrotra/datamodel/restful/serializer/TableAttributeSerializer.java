/*
 * Gson adapter that converts a TableAttribute through RTableAttribute in both directions. Writing
 * hands the result of RTableAttribute.marshal to the context, and reading lets the context build
 * an RTableAttribute from the JSON and then calls unmarshal on it.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.TableAttribute;
import com.valrotra.datamodel.restful.RTableAttribute;

import java.lang.reflect.Type;

/**
 * A TableAttribute travels as its RTableAttribute: column names and the cells row by row.
 */
public class TableAttributeSerializer implements JsonSerializer<TableAttribute>, JsonDeserializer<TableAttribute> {

	@Override
	public JsonElement serialize(TableAttribute table, Type type, JsonSerializationContext context) {
		// Serializing under RTableAttribute.class makes Gson use its handling of that class rather
		// than this TableAttribute adapter.
		return context.serialize(RTableAttribute.marshal(table), RTableAttribute.class);
	}

	@Override
	public TableAttribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		RTableAttribute table = context.deserialize(json, RTableAttribute.class);
		return table.unmarshal();
	}
}
