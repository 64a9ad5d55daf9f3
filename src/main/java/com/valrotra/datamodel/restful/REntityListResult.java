/*
 * Marshaller between EntityListResult and its wire payload. marshal hands out the entity array, or
 * an empty array when there is none. unmarshal casts the RResult payload back to an Entity array.
 * deserialize streams a JSON object and builds entities from its "value" array with the supplied
 * Gson.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityListResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class REntityListResult implements IResultMarshaller<EntityListResult> {

	@Override
	public Class<? extends EntityListResult> getResultClass() {
		return EntityListResult.class;
	}
	
	@Override
	public Object marshal(EntityListResult elr) {
		if(elr == null) return null;
		Entity[] entities = elr.getValue();
		if(entities != null && entities.length > 0){
			return elr.getValue();
		} 
		else {
			// A null or zero-length value becomes a fresh empty array, so a non-null result never
			// marshals to null.
			return new Entity[0];
		}
	}

	@Override
	public EntityListResult unmarshal(RResult in) {
		EntityListResult result = new EntityListResult();
		// The payload must be an Entity array or null, otherwise the cast throws
		// ClassCastException.
		result.setValue((Entity[])in.getResult());
		return result;
	}
	
	@Override
	public Object deserialize(JsonReader reader, Gson helper, String type) throws IOException {
		List<Entity> results = new ArrayList<Entity>();
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			// Only the "value" member is read; every other member is skipped. Without a "value"
			// member an empty array is returned.
			if("value".equals(name)) {
				reader.beginArray();
				while(reader.hasNext()) {
					results.add((Entity) helper.fromJson(reader, Entity.class));
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return results.toArray(new Entity[0]);
	}

}
