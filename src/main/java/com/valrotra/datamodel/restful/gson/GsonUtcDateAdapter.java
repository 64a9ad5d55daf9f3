package com.valrotra.datamodel.restful.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.restful.serializer.AttributeSerializerHelper;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes a Date as an ISO-8601 time in UTC, e.g. 2024-03-05T09:15:30.000Z, and reads any
 * ISO-8601 time with offset; a time without offset is taken as UTC.
 */
public class GsonUtcDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	@Override
	public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		// Date holds only milliseconds, so the fraction is always three digits, .000 when there is
		// none.
		return new JsonPrimitive(AttributeSerializerHelper.fromCalendar(date));
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			// A time without offset, e.g. 2024-03-05T09:15:30, is read as 09:15:30 UTC, not local
			// time. Text that fails both parses becomes a JsonParseException.
			return AttributeSerializerHelper.toCalendar(json.getAsString());
		} catch (RuntimeException e) {
			throw new JsonParseException("Invalid date '" + json + "'", e);
		}
	}
}
