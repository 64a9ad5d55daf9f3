/*
 * Gson adapter that turns a Relation into an RRelation with RRelation.marshalRelation before
 * writing, and back with unmarshal after reading. The nested entities, dialogs and child relations
 * are laid out by whatever adapters the context has for them.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.restful.RRelation;

import java.lang.reflect.Type;

/**
 * A Relation travels as its RRelation: relationName, roleName, the relation and right node
 * entities, optional dialogs and the child relations.
 */
public class RelationSerializer implements JsonSerializer<Relation>, JsonDeserializer<Relation> {

	@Override
	public JsonElement serialize(Relation relation, Type type, JsonSerializationContext context) {
		// The declared type RRelation.class selects the adapter for the transfer object.
		return context.serialize(RRelation.marshalRelation(relation), RRelation.class);
	}

	@Override
	public Relation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		RRelation relation = context.deserialize(json, RRelation.class);
		// unmarshal on the deserialized RRelation builds the Relation.
		return relation.unmarshal();
	}
}
