/*
 * Marshaller for string arrays. marshal returns the result's array, and unmarshal casts the
 * decoded payload back to String[] and wraps it.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.result.StringArrayResult;

public class RStringArrayResult implements IResultMarshaller<StringArrayResult> {

	@Override
	public Class<? extends StringArrayResult> getResultClass() {
		return StringArrayResult.class;
	}

	@Override
	public Object marshal(StringArrayResult r) {
		return r.getValue();
	}

	@Override
	public StringArrayResult unmarshal(RResult in) {
		return new StringArrayResult((String[])in.getResult());
	}

}
