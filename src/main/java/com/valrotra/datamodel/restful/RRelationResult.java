/*
 * Marshaller for a single Relation. marshal returns the result's value, or null for a null result.
 * unmarshal casts the decoded payload back into a RelationResult. deserialize reads one JSON
 * object through RRelationListResult.deserializeRelation.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationResult;

import java.io.IOException;

public class RRelationResult implements IResultMarshaller<RelationResult> {

	@Override
	public Class<? extends RelationResult> getResultClass() {
		return RelationResult.class;
	}

	@Override
	public Object marshal(RelationResult r) {
		if(r==null){
			return null;
		}
		return r.getValue();
	}

	@Override
	public RelationResult unmarshal(RResult in) {
		// The payload must be a Relation, which is what deserialize produces.
		return new RelationResult((Relation)in.getResult());
	}

	@Override
	public Object deserialize(JsonReader reader, Gson helper, String type) throws IOException
	{
		return RRelationListResult.deserializeRelation(reader, helper, RRelationListResult.RREL);
	}
}
