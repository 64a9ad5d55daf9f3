/*
 * Contract for converting one Result subtype to and from its marshalled form, with defaults for
 * the content type name and for reading a value.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.valrotra.datamodel.result.Result;

import java.io.IOException;

public interface IResultMarshaller<T extends Result> {
	public default String getContentType() {
		String resultClassName = getResultClass().getName();
		// Keeps only the simple class name, so "com.a.FooResult" becomes "FooResult". A name
		// without a dot gives -1 + 1 = 0 and stays whole.
		resultClassName = resultClassName.substring(resultClassName.lastIndexOf('.') + 1);

		return resultClassName;
	}

	Class<? extends T> getResultClass();

	Object marshal(T result);

	T unmarshal(RResult r);

	// by default the value is read as an RAttribute
	public default Object deserialize(JsonReader reader, Gson gson, String resultClassName) throws IOException {
		RAttribute attribute = gson.fromJson(reader, RAttribute.class);
		return attribute.getValue();
	}
}
