/*
 * Maps NullResult to a null payload. unmarshal ignores its input and returns a fresh NullResult.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.result.NullResult;

/**
 * Marshaller for {@link NullResult}'s. 
 *
 */
public class RNullResult implements IResultMarshaller<NullResult> {

	@Override
	public Class<? extends NullResult> getResultClass() {
		return NullResult.class;
	}

	@Override
	public Object marshal(NullResult r) {
		return null;
	}

	@Override
	public NullResult unmarshal(RResult in) {
		return new NullResult();
	}

}
