/*
 * Gson adapter for a Result nested inside another value. Writing wraps it in a new RResult
 * envelope. Reading looks up the marshaller for the envelope's content type, rebuilds the Result
 * with it, and then copies the envelope's further data onto that Result.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.restful.IResultMarshaller;
import com.valrotra.datamodel.restful.RResult;
import com.valrotra.datamodel.result.Result;

import java.lang.reflect.Type;

/**
 * A Result inside another value travels as the same envelope as a service answer:
 * {"_t":"EntityResult","result":<value>,"details":{...}}; "_t" picks the Result class on reading.
 */
public class ResultSerializer implements JsonSerializer<Result>, JsonDeserializer<Result> {

	@Override
	public JsonElement serialize(Result result, Type type, JsonSerializationContext context) {
		// A new RResult is created for each call, so no envelope is shared between results.
		return context.serialize(new RResult().marshal(result), RResult.class);
	}

	@Override
	public Result deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		RResult envelope = context.deserialize(json, RResult.class);
		IResultMarshaller marshaller = RResult.getSerializer(envelope.getContentType());
		// An unknown content type gives no marshaller and is turned into a JsonParseException that
		// names it.
		if (marshaller == null) {
			throw new JsonParseException("Unknown result type '" + envelope.getContentType() + "'");
		}
		Result result = marshaller.unmarshal(envelope);
		// addRResultToResult runs after unmarshal because it acts on the finished Result; swapping
		// the two steps would leave nothing to add to.
		envelope.addRResultToResult(result);
		return result;
	}
}
