/*
 * Gson adapter that writes an Instant with Instant.toString and reads it back through
 * OffsetDateTime, so an input with any offset becomes the same instant.
 */
package com.valrotra.datamodel.restful.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.OffsetDateTime;

/**
 * Writes an Instant as ISO-8601 in UTC, e.g. 2024-03-05T09:15:30Z. Reads any ISO-8601 time with
 * offset, also inside a tagged object {"_t":"DATE","value":...}.
 */
public class GsonInstantAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {

	@Override
	public JsonElement serialize(Instant instant, Type type, JsonSerializationContext context) {
		// Instant.toString always uses UTC with Z and prints only the fraction digits it needs, so
		// there is no fraction when the nanoseconds are zero.
		return new JsonPrimitive(instant.toString());
	}

	@Override
	public Instant deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Only the value member of the tagged object is read. If it is missing, get returns null,
		// getAsString then throws, and the catch below turns this into a JsonParseException.
		if (json.isJsonObject()) {
			json = json.getAsJsonObject().get("value");
		}
		try {
			// E.g. 2024-03-05T10:15:30+01:00 gives the instant 2024-03-05T09:15:30Z. A text
			// without offset fails to parse.
			return OffsetDateTime.parse(json.getAsString()).toInstant();
		} catch (RuntimeException e) {
			throw new JsonParseException("Invalid instant '" + json + "'", e);
		}
	}
}
