/*
 * Marshaller for object results: marshal unwraps the value twice, and unmarshal wraps the raw
 * payload.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.result.ObjectResult;

public class RObjectResult implements IResultMarshaller<ObjectResult > {

	@Override
	public Class<? extends ObjectResult> getResultClass() {
		return ObjectResult.class;
	}

	@Override
	public Object marshal(ObjectResult toMarshal) {
		if( toMarshal == null) return null;
		
		// Two unwrapping steps: the payload is the inner value, and a null outer value throws
		// NullPointerException.
		return toMarshal.getValue().getValue();
	}

	@Override
	public ObjectResult unmarshal(RResult in) {
		return new ObjectResult(in.getResult());
	}
}
