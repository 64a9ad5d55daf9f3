/*
 * Writes ShortDate values as ISO local date strings such as "2023-10-31". It reads them back from
 * strings in that form, or from longer strings that begin with it.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.ShortDate;

import java.lang.reflect.Type;
import java.time.LocalDate;

public class ShortDateSerializer implements JsonSerializer<ShortDate>, JsonDeserializer<ShortDate> {
	@Override
	public JsonElement serialize(ShortDate shortDate, Type type, JsonSerializationContext jsonSerializationContext) {
		// LocalDate.of rejects impossible field values, for example month 13 or February 30, by
		// throwing DateTimeException.
		LocalDate localDate = LocalDate.of(shortDate.getYear(), shortDate.getMonth(), shortDate.getDay());
		return new JsonPrimitive(localDate.toString());
	}

	@Override
	public ShortDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		String s = json.getAsString();
		//NOTE: if datatype instance returns something like 2023-10-31T00:00:00...we have to cut it to 10 chars so that it (later) can be parsed to 2023-10-31 ISO_DATE format
		if(s.length() > 10){
			s = s.substring(0, 10);
		}
		// Strings that are shorter than ten characters or are not yyyy-MM-dd, such as
		// "31.10.2023", make parse throw DateTimeParseException.
		LocalDate localDate = LocalDate.parse(s);
		return new ShortDate(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth());
	}
}
