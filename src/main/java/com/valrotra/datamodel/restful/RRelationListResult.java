/*
 * Converts relation lists between RelationListResult and their wire form. marshal hands out the
 * result's Relation array, and unmarshal wraps an array that has already been decoded. deserialize
 * streams the JSON "value" array into Relation objects. deserializeRelation reads one relation
 * object key by key: it passes entities and dialogs to the Gson helper and calls itself on each
 * "children" entry, so nested relations are rebuilt as a tree. RRelationResult uses the same
 * deserializeRelation for a single relation.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RRelationListResult implements IResultMarshaller<RelationListResult> {

	@Override
	public Class<? extends RelationListResult> getResultClass() {
		return RelationListResult.class;
	}

	@Override
	public Relation[] marshal(RelationListResult entity) {
		
		// A null result gives null. A result whose array is null or empty gives a fresh empty
		// array, so callers see null only when there is no result object at all.
		if( entity == null ) return null;
		Relation[] rels = entity.getValue();
		if(rels!=null && rels.length>0){
			return rels;
		}
		return new Relation[0];
	}

	@Override
	public RelationListResult unmarshal(RResult in) {
		RelationListResult result = new RelationListResult();
		// The cast requires the payload to be the Relation[] that deserialize returns; any other
		// payload type throws ClassCastException.
		result.setValue((Relation[])in.getResult());
		return result;
	}

	@Override
	public Object deserialize(JsonReader reader, Gson helper, String type) throws IOException
	{
		List<Relation> results = new ArrayList<>();
		// The reader must be at the start of an object. Only the "value" key is read, and every
		// other key is consumed with skipValue so that unknown fields do not break the parse.
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (VALUE.equals(name))
			{
				reader.beginArray();
				while (reader.hasNext())
				{
					results.add(deserializeRelation(reader, helper, RREL));
				}
				reader.endArray();
			}
			else
			{
				reader.skipValue();
			}
		}
		reader.endObject();
		// The list becomes a Relation[], which is the type unmarshal casts to.
		return results.toArray(new Relation[0]);
	}

	private final static String VALUE = "value";
	/**
	 * Package-visible so that RRelationResult can pass the same type tag.
	 */
	final static String RREL = "Relation";
	private final static String RELATION_NAME = "relationName";
	private final static String ROLE_NAME = "roleName";
	private final static String RELATION = "relation";
	private final static String RIGHT_NODE = "rightNode";
	private final static String RELATION_DIALOG = "relationDialog";
	private final static String RIGHT_DIALOG = "rightDialog";
	private final static String T = "_t";
	private final static String CHILDREN = "children";

	/**
	 * Consumes exactly one JSON object, so the reader must be on its opening brace. Unknown keys
	 * are skipped, and a relation missing a key keeps the default for that property.
	 */
	public static Relation deserializeRelation(JsonReader reader, Gson helper, String type) throws IOException
	{
		reader.beginObject();
		Relation rel = new Relation();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (T.equals(name))
			{
				// The "_t" tag's value is read and discarded, because this method always builds a
				// Relation.
				reader.nextString(); // skip Relation
			}
			else if (RELATION_NAME.equals(name))
			{
				rel.setRelationName(readStringOrNull(reader));
			}
			else if (ROLE_NAME.equals(name))
			{
				rel.setRoleName(readStringOrNull(reader));
			}
			else if (RELATION.equals(name))
			{
				rel.setRelation(helper.fromJson(reader, Entity.class));
			}
			else if (RIGHT_NODE.equals(name))
			{
				rel.setDestinationNode(helper.fromJson(reader, Entity.class));
			}
			else if (RELATION_DIALOG.equals(name))
			{
				rel.setRelationDialog(helper.fromJson(reader, Dialog.class));
			}
			else if (RIGHT_DIALOG.equals(name))
			{
				rel.setRightDialog(helper.fromJson(reader, Dialog.class));
			}
			else if (CHILDREN.equals(name))
			{
				// Each element of the children array is parsed by a recursive call and attached
				// with addRelation, so the recursion goes as deep as the JSON nesting.
				reader.beginArray();
				while (reader.hasNext())
				{
					rel.addRelation(deserializeRelation(reader, helper, RREL));
				}
				reader.endArray();
			}
			else
			{
				reader.skipValue();
			}
		}
		reader.endObject();
		return rel;
	}

	/**
	 * Reads a string that might actually be null.  For situations where the value cannot be missing
	 * use just {@code reader.nextString()}
	 */
	public static String readStringOrNull(JsonReader reader) throws IOException
	{
		// peek does not consume the token, so a null has to be consumed explicitly with nextNull;
		// otherwise the reader would stay on it.
		if (reader.peek() == JsonToken.NULL)
		{
			reader.nextNull();
			return null;
		}
		else
		{
			return reader.nextString();
		}
	}
}
