package com.valrotra.datamodel.restful.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * A LocalDateTime is meant in the local time zone; on the wire it travels with its offset, e.g.
 * 2024-03-05T10:15:30+01:00, and is read back as the local time of the same instant. Reads also
 * the tagged object {"_t":"DATE","value":...}.
 */
public class GsonLocalDateTimeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {

	@Override
	public JsonElement serialize(LocalDateTime dateTime, Type type, JsonSerializationContext context) {
		// The offset is that of the default zone on that date, e.g. +01:00 in winter and +02:00 in
		// summer for Berlin. A local time in a DST gap is moved forward by the gap.
		return new JsonPrimitive(dateTime.atZone(ZoneId.systemDefault()).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
	}

	@Override
	public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// The tagged object is unwrapped as in GsonInstantAdapter. A missing value ends in
		// JsonParseException.
		if (json.isJsonObject()) {
			json = json.getAsJsonObject().get("value");
		}
		try {
			return parseOffsetDateTimeToLocalDateTimeSameInstant(json.getAsString());
		} catch (RuntimeException e) {
			throw new JsonParseException("Invalid date time '" + json + "'", e);
		}
	}

	/**
	 * Parses an ISO-8601 time with offset and gives the local time of the same instant in the
	 * default time zone, e.g. 2024-03-05T09:15:30Z gives 10:15:30 in Berlin.
	 */
	public static LocalDateTime parseOffsetDateTimeToLocalDateTimeSameInstant(String offsetDateTime) {
		// The local time depends on the reader's default zone. 09:15:30Z reads as 10:15:30 in
		// Berlin but as 09:15:30 in London in winter.
		return OffsetDateTime.parse(offsetDateTime).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
	}
}
