/*
 * Gson adapter that turns an EntityType into an REntityType and back; the conversion itself lives
 * in the static REntityType.marshalType and unmarshalEntityType. RDialogSerializer asks the
 * context for EntityType when it writes and reads a dialog's entityType member.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.REntityType;

import java.lang.reflect.Type;

/**
 * An EntityType travels as its REntityType: {"_t":"EntityType","system":"BASE","type":"Issue"}.
 */
public class EntityTypeSerializer implements JsonSerializer<EntityType>, JsonDeserializer<EntityType> {

	@Override
	public JsonElement serialize(EntityType entityType, Type type, JsonSerializationContext context) {
		return context.serialize(REntityType.marshalType(entityType), REntityType.class);
	}

	@Override
	public EntityType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// The REntityType is deserialized first and handed to the static unmarshalEntityType,
		// where the other adapters call an instance unmarshal method instead.
		return REntityType.unmarshalEntityType(context.deserialize(json, REntityType.class));
	}
}
