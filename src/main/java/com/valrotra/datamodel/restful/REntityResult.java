/*
 * Marshaller for a single-entity result: marshal passes out the wrapped Entity, and unmarshal
 * wraps the payload cast to Entity.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;

public class REntityResult implements IResultMarshaller<EntityResult> {

	@Override
	public Class<? extends EntityResult> getResultClass() {
		return EntityResult.class;
	}

	@Override
	public Object marshal(EntityResult toMarshal) {
		if( toMarshal == null) return null;
		
		return toMarshal.getValue();
	}

	@Override
	public EntityResult unmarshal(RResult in) {
		Entity e = null;
		// A null payload yields an EntityResult wrapping null rather than failing on the cast.
		if( in.getResult() != null ) e = (Entity) in.getResult();
		return new EntityResult(e);
	}
	

}
