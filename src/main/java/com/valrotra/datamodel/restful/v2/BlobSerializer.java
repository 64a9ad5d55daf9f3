/*
 * Gson adapter for BlobAttribute. Writing emits the bytes as one Base64 string via
 * StringUtils.encodeBase64. Reading hands the element to the context as byte[], so the byte[]
 * deserializer registered with Gson decodes it before the BlobAttribute is built.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.BlobAttribute;
import com.valrotra.tools.StringUtils;

import java.lang.reflect.Type;

/**
 * A BlobAttribute is written as its data, i.e. as a Base64 string, or null.
 */
public class BlobSerializer implements JsonSerializer<BlobAttribute>, JsonDeserializer<BlobAttribute> {

	@Override
	public JsonElement serialize(BlobAttribute blob, Type type, JsonSerializationContext context) {
		// A blob without data is written as JSON null, not as an empty string.
		if (blob.getData() == null) {
			return JsonNull.INSTANCE;
		}
		return new JsonPrimitive(StringUtils.encodeBase64(blob.getData()));
	}

	@Override
	public BlobAttribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Delegating to byte[] keeps the decoding of bytes in one place.
		return new BlobAttribute(context.deserialize(json, byte[].class));
	}
}
