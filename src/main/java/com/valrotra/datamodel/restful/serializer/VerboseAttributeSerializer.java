package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.restful.RAttribute;
import com.valrotra.datamodel.restful.RImageAttribute;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Writes an RAttribute so that it can be read back without knowing its type beforehand. A value
 * written as a JSON object (the R-objects, dates, lists, maps) is the attribute itself and carries
 * the type tag "_t", e.g. {"_t":"Entity","ID":...,"attributes":...}; an object without a tag gets
 * the tag of its kind. Any other value is wrapped: {"_t":"STRING","value":"foo"}. The key,
 * modified flag, displayed value, image and comparable of the attribute are added to that object
 * when set and not already a member of the value, e.g. {"_t":"STRING","value":"foo",
 * "key":"BASE$Title","modified":true}.
 */
public class VerboseAttributeSerializer implements JsonSerializer<RAttribute>, JsonDeserializer<RAttribute> {

	@Override
	public JsonElement serialize(RAttribute attribute, Type type, JsonSerializationContext context) {
		return getVerboseJsonElement(attribute, context);
	}

	/**
	 * Static so that ArrayConverter can write each untyped element as a full attribute.
	 */
	public static JsonElement getVerboseJsonElement(RAttribute attribute, JsonSerializationContext context) {
		Object value = attribute.getValue();
		IJsonConverter converter = TypeRegistry.getInstance().getAttributeType(value);
		// A null value never reaches a converter; it is written as {"_t":<NULL tag>,"value":null}.
		JsonElement element = value == null ? JsonNull.INSTANCE : converter.getJsonElement(value, context);

		JsonObject json = new JsonObject();
		if (element.isJsonObject()) {
			// A tag the value already carries is kept; otherwise the tag is added first so it
			// leads the object.
			if (!element.getAsJsonObject().has("_t")) {
				json.addProperty("_t", converter.getContentType());
			}
			// Members are copied into a new object, so the element the converter returned is not
			// changed.
			for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
				json.add(member.getKey(), member.getValue());
			}
		} else {
			json.addProperty("_t", converter.getContentType());
			json.add("value", element);
		}
		// Members of the value win over the attribute's own, e.g. a value with its own "key"
		// member keeps it.
		if (attribute.getKey() != null) {
			addIfAbsent(json, "key", context.serialize(attribute.getKey(), AttributeKey.class));
		}
		if (attribute.getModified() != null) {
			addIfAbsent(json, "modified", context.serialize(attribute.getModified()));
		}
		if (attribute.getDisplayedValue() != null) {
			addIfAbsent(json, "displayedValue", context.serialize(attribute.getDisplayedValue()));
		}
		if (attribute.getImageAttribute() != null) {
			addIfAbsent(json, "imageAttribute", context.serialize(attribute.getImageAttribute()));
		}
		if (attribute.getComparable() != null) {
			addIfAbsent(json, "comparable", context.serialize(attribute.getComparable()));
		}
		return json;
	}

	private static void addIfAbsent(JsonObject json, String member, JsonElement value) {
		if (!json.has(member)) {
			json.add(member, value);
		}
	}

	/**
	 * The converter of the tag reads the value from the attribute object. A missing "modified"
	 * reads as null, which leaves the modified state of the Attribute built from it untouched.
	 */
	@Override
	public RAttribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// JSON null gives a null attribute, which an untyped array reads as a null element.
		if (json == null || json.isJsonNull()) {
			return null;
		}
		JsonObject object = json.getAsJsonObject();
		// A missing tag becomes null, which getConverter rejects with IllegalArgumentException.
		String contentType = object.has("_t") ? object.get("_t").getAsString() : null;
		IJsonConverter converter = TypeRegistry.getInstance().getConverter(contentType);

		RAttribute attribute = new RAttribute();
		attribute.setContentType(contentType);
		// The whole object is both item and element; the converter takes "value" or its own
		// members from it.
		attribute.setValue(converter.convertToObject(object, context, object));
		if (isSet(object, "key")) {
			attribute.setKey(context.deserialize(object.get("key"), AttributeKey.class));
		}
		// Unlike the other members, a missing "modified" is set explicitly as null.
		attribute.setModified(isSet(object, "modified") ? object.get("modified").getAsBoolean() : null);
		if (isSet(object, "displayedValue")) {
			attribute.setDisplayedValue(object.get("displayedValue").getAsString());
		}
		if (isSet(object, "imageAttribute")) {
			attribute.setImageAttribute(context.deserialize(object.get("imageAttribute"), RImageAttribute.class));
		}
		if (isSet(object, "comparable")) {
			attribute.setComparable(object.get("comparable").getAsString());
		}
		return attribute;
	}

	private static boolean isSet(JsonObject object, String member) {
		// A member holding JSON null counts as absent.
		return object.has(member) && !object.get(member).isJsonNull();
	}
}
