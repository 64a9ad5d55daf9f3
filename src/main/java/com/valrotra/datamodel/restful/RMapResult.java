/*
 * Marshaller for map results: marshal passes out the map, and unmarshal wraps the payload map.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.result.MapResult;

import java.util.Map;

public class RMapResult implements IResultMarshaller<MapResult> {

	@Override
	public Class<? extends MapResult> getResultClass() {
		return MapResult.class;
	}

	@Override
	public Object marshal(MapResult r) {
		if(r == null) return null;
		return r.getValue(Object.class, Object.class);
	}

	@Override
	public MapResult unmarshal(RResult in) {
		// A null payload yields an empty MapResult. A payload that is not a Map throws
		// ClassCastException.
		if(in.getResult() == null) return new MapResult<>();
		return new MapResult<>((Map)in.getResult());
	}

}
