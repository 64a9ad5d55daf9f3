/*
 * Gson adapter for java.time.LocalTime. It writes toString, which leaves out zero seconds and
 * fractions (10:15:00 becomes 10:15), and reads with LocalTime.parse, which accepts that short
 * form as well as fractions.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.LocalTime;

/**
 * Writes and reads a LocalTime as ISO time, e.g. 10:15:30.
 */
public class LocalTimeSerializer implements JsonSerializer<LocalTime>, JsonDeserializer<LocalTime> {

	@Override
	public JsonElement serialize(LocalTime time, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(time.toString());
	}

	@Override
	public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Malformed text makes parse throw DateTimeParseException, not JsonParseException.
		return LocalTime.parse(json.getAsString());
	}
}
