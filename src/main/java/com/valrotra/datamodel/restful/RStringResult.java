/*
 * Marshaller for string results. marshal returns the string. unmarshal wraps the payload, and a
 * null payload becomes a StringResult holding null.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.result.StringResult;

public class RStringResult implements IResultMarshaller<StringResult> {

	@Override
	public StringResult unmarshal(RResult in) {
		if(in.getResult()==null){
			return new StringResult(null);
		}
		return new StringResult((String)in.getResult());
	}

	@Override
	public Class<? extends StringResult> getResultClass() {
		return StringResult.class;
	}

	@Override
	public Object marshal(StringResult r) {
		return r.getValue();
	}

}
