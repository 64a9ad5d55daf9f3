/*
 * Converts Result objects to and from JSON for Gson. Writing hands Gson the wrapper object that
 * each result builds for itself. Reading first builds the result in a way chosen by the requested
 * type. It then copies the optional "details" object onto that result. For an ErrorResult, it
 * finally passes the proceed hints and log entries on to the result's adapter exception.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.NullResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.Result;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

// Handles serializing and deserializing the types derived from Result
public class ResultSerializer implements JsonSerializer<Result>, JsonDeserializer<Result> {

	@Override
	public JsonElement serialize(Result result, Type type, JsonSerializationContext jsonSerializationContext) {
		// Gson serializes the wrapper as an ordinary object, so the JSON layout is decided by
		// whatever buildSerializationWrapper returns.
		return jsonSerializationContext.serialize(result.buildSerializationWrapper());
	}

	@Override
	@SuppressWarnings("unchecked")
	public Result deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		Result r;
		// The requested type is compared by exact identity, so subclasses of these three classes
		// take the reflective branch below.
		if (typeOfT == NullResult.class) {
			r = new NullResult();
		} else if (typeOfT == ObjectResult.class) {
			r = new ObjectResult(json.getAsJsonObject().get("result"));
		} else if (typeOfT == MapResult.class){
			r = new MapResult<>(json.getAsJsonObject().get("result"));
		} else {
			// Any other result class needs a public no-argument constructor and a public setValue
			// method that takes exactly its getV2Type type. The "result" member is decoded as that
			// type. Any throwable from these steps is rethrown as a RuntimeException that keeps
			// the original as its cause.
			try{
				r = (Result) Class.forName(typeOfT.getTypeName()).getConstructor().newInstance();
				Method setValue = r.getClass().getMethod("setValue", r.getV2Type());
				Object value = context.deserialize(((JsonObject)json).get("result"), r.getV2Type());
				setValue.invoke(r, value);
			} catch (Throwable e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		// Missing or non-object "details" leave the result with only the fields set above.
		if ( json.getAsJsonObject().has("details") &&  json.getAsJsonObject().get("details").isJsonObject()) {
			JsonObject details = json.getAsJsonObject().get("details").getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : details.entrySet()) {
				if (entry.getKey().equals("serverInvocationID")) {
					r.setServerInvocationID(entry.getValue().getAsString());
				}
				if (entry.getKey().equals("clientSessionData")) {
					Map<String, JsonElement> clientSessionData = context.deserialize(entry.getValue(), new TypeToken<Map<String, JsonElement>>(){}.getType());
					r.setClientSessionData(clientSessionData);
				}
				if (entry.getKey().equals("serverLogEntries")) {
					r.setServerLogEntries(context.deserialize(entry.getValue(), ServerLogEntry[].class));
				}
				// There is no else, so every details entry becomes a proceed hint, including the
				// three keys handled just above.
				r.addProceedHint(new ProceedHint(entry.getKey(), new Attribute(entry.getValue())));
			}
		}
		// This runs after the details loop, so the exception receives the hints and log entries
		// that were just read.
		if (r instanceof ErrorResult errorResult) {
			if (errorResult.getAdapterException() != null) {
				errorResult.getAdapterException().setProceedHint(errorResult.getProceedHint());
				errorResult.getAdapterException().setServerLogEntries(List.of(errorResult.getServerLogEntries()));
			}
		}

		return r;
	}
}
