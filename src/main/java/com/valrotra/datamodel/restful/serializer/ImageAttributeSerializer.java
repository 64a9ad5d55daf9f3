/*
 * Gson adapter that turns an ImageAttribute into its RImageAttribute before writing, and back
 * after reading. The member layout comes from the adapter the context has for RImageAttribute.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.restful.RImageAttribute;

import java.lang.reflect.Type;

/**
 * An ImageAttribute travels as its RImageAttribute: icon resource or Base64 image data.
 */
public class ImageAttributeSerializer implements JsonSerializer<ImageAttribute>, JsonDeserializer<ImageAttribute> {

	@Override
	public JsonElement serialize(ImageAttribute image, Type type, JsonSerializationContext context) {
		// RImageAttribute.marshalImageAttribute builds the transfer object, and the declared type
		// RImageAttribute.class selects its adapter.
		return context.serialize(RImageAttribute.marshalImageAttribute(image), RImageAttribute.class);
	}

	@Override
	public ImageAttribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		RImageAttribute image = context.deserialize(json, RImageAttribute.class);
		// The ImageAttribute is rebuilt only from the deserialized RImageAttribute; this adapter
		// keeps no state.
		return image.unmarshal();
	}
}
