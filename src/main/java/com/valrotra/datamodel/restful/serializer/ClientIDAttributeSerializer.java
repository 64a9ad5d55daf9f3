/*
 * Gson adapter that turns a ClientIDAttribute into its RClientIDAttribute before writing and back
 * after reading. The field layout is whatever the context uses for RClientIDAttribute.
 * REntitySerializer writes and reads the entity ID member as ClientIDAttribute, which is the type
 * this adapter handles.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.restful.RClientIDAttribute;

import java.lang.reflect.Type;

/**
 * A ClientIDAttribute travels as its RClientIDAttribute: the short representation
 * SYSTEM*TYPE*VERSION***VALUE with the ID data and supported types.
 */
public class ClientIDAttributeSerializer implements JsonSerializer<ClientIDAttribute>, JsonDeserializer<ClientIDAttribute> {

	@Override
	public JsonElement serialize(ClientIDAttribute id, Type type, JsonSerializationContext context) {
		// RClientIDAttribute.marshal builds the transfer object, and passing
		// RClientIDAttribute.class makes the context serialize it by that type rather than as
		// ClientIDAttribute.
		return context.serialize(RClientIDAttribute.marshal(id), RClientIDAttribute.class);
	}

	@Override
	public ClientIDAttribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		RClientIDAttribute id = context.deserialize(json, RClientIDAttribute.class);
		return id.unmarshal();
	}
}
