/*
 * Gson adapter that turns an Entity into an REntity with REntity.marshalEntity before writing, and
 * back with unmarshal after reading. The member layout comes from the adapter the context has for
 * REntity.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.restful.REntity;

import java.lang.reflect.Type;

/**
 * An Entity travels as its REntity; the list results read entities with this adapter one by one.
 */
public class EntitySerializer implements JsonSerializer<Entity>, JsonDeserializer<Entity> {

	@Override
	public JsonElement serialize(Entity entity, Type type, JsonSerializationContext context) {
		// Passing REntity.class makes the context use the REntity adapter for the transfer object.
		return context.serialize(REntity.marshalEntity(entity), REntity.class);
	}

	@Override
	public Entity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		REntity entity = context.deserialize(json, REntity.class);
		// The REntity is fully read before unmarshal builds the Entity from it.
		return entity.unmarshal();
	}
}
