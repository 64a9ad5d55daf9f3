/*
 * Gson adapter that keeps the offset an OffsetDateTime carries when writing and when reading. The
 * wall clock time and the offset survive the round trip unchanged instead of being moved to UTC.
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
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes and reads an OffsetDateTime as ISO-8601 with its offset, e.g. 2024-03-05T10:15:30+01:00.
 */
public class GsonOffsetDateTimeAdapter implements JsonSerializer<OffsetDateTime>, JsonDeserializer<OffsetDateTime> {

	@Override
	public JsonElement serialize(OffsetDateTime dateTime, Type type, JsonSerializationContext context) {
		// ISO_OFFSET_DATE_TIME writes Z for a zero offset, e.g. 2024-03-05T09:15:30Z, and prints
		// the fraction only when it is non-zero.
		return new JsonPrimitive(dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
	}

	@Override
	public OffsetDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			// Unlike the Instant and LocalDateTime adapters, this one does not unwrap the tagged
			// object form, so such input fails here.
			return OffsetDateTime.parse(json.getAsString());
		} catch (RuntimeException e) {
			throw new JsonParseException("Invalid date time '" + json + "'", e);
		}
	}
}
