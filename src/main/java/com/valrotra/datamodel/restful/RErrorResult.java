/*
 * Marshaller for error results: the AdapterException itself is the payload in both directions.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.result.ErrorResult;

public class RErrorResult implements IResultMarshaller<ErrorResult> {

	@Override
	public Class<? extends ErrorResult> getResultClass() {
		return ErrorResult.class;
	}

	@Override
	public Object marshal(ErrorResult r) {
		return r.getAdapterException();
	}

	@Override
	public ErrorResult unmarshal(RResult in) {
		if(in.getResult() == null){
			// A missing payload still yields an ErrorResult, wrapping a generic AdapterException
			// that says no details are available.
			return new ErrorResult(new AdapterException("Missing result element, no further details available."));
		}
		// The payload must be an AdapterException, otherwise the cast throws ClassCastException.
		AdapterException ex = (AdapterException) in.getResult();
		return ErrorResult.buildUnmarshalErrorResult(ex);
	}

}
