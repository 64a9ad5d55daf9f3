package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.valrotra.tools.StringUtils;

import java.lang.reflect.Type;

/**
 * Reads binary data from a Base64 string, or from an array of numbers as plain Gson writes byte
 * arrays.
 */
public class ByteArrayDeserializer implements JsonDeserializer<byte[]> {

	@Override
	public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Gson writes each byte as a signed number in -128..127, e.g. [72,-1].
		if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			byte[] data = new byte[array.size()];
			for (int i = 0; i < data.length; i++) {
				data[i] = array.get(i).getAsByte();
			}
			return data;
		}
		// Any other element is read as text; a JSON object throws UnsupportedOperationException
		// from getAsString.
		return StringUtils.decodeBase64(json.getAsString());
	}
}
