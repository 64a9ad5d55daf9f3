/*
 * Marshaller for structure comparison results. marshal unwraps the StructureComparisonData,
 * returning null for a null result. deserialize lets Gson bind the JSON directly to
 * StructureComparisonData. unmarshal casts that decoded object back into a
 * StructureComparisonResult.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.valrotra.datamodel.result.StructureComparisonResult;
import com.valrotra.datamodel.structurecomparison.StructureComparisonData;

public class RStructureComparisonResult implements IResultMarshaller<StructureComparisonResult> {

	@Override
	public Class<? extends StructureComparisonResult> getResultClass() {
		return StructureComparisonResult.class;
	}

	@Override
	public Object marshal(StructureComparisonResult r) {
		if (r == null) {
			return null;
		}
		return r.getValue();
	}

	@Override
	public StructureComparisonResult unmarshal(RResult in) {
		return new StructureComparisonResult((StructureComparisonData) in.getResult());
	}

	@Override
	public Object deserialize(JsonReader reader, Gson helper, String type)
	{
		// Unlike the relation marshallers, this reads nothing key by key: Gson's reflective
		// mapping handles the whole object.
		return helper.fromJson(reader, StructureComparisonData.class);
	}
}
