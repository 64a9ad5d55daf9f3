/*
 * Gson adapter that maps a LocalDate to its ISO text and back with no time zone, so the same
 * calendar day is read wherever it was written.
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
import java.time.LocalDate;

/**
 * Writes and reads a LocalDate as ISO date, e.g. 2024-03-05.
 */
public class GsonLocalDateAdapter implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {

	@Override
	public JsonElement serialize(LocalDate date, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(date.toString());
	}

	@Override
	public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			// A parse error, or a non-string element for which getAsString throws, is wrapped as
			// JsonParseException. A text with a time part such as 2024-03-05T00:00 is rejected.
			return LocalDate.parse(json.getAsString());
		} catch (RuntimeException e) {
			throw new JsonParseException("Invalid date '" + json + "'", e);
		}
	}
}
