package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.valrotra.datamodel.restful.IRMarshallable;
import com.valrotra.datamodel.restful.RAttribute;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the converter for an attribute value when writing, and for a "_t" tag when reading. The
 * kinds of AttributeValueType are tried in their declared order; values of no kind are written as
 * UNKNOWN, which cannot be read back. An array (other than byte[]) travels under the tag of its
 * element kind plus "[]", e.g. "Entity[]" or "Id[]", with its elements written by that kind, so
 * it is read back as an array of the same element class.
 */
public class TypeRegistry {

	/**
	 * Appended to an element tag to form the array tag, e.g. "Id" becomes "Id[]".
	 */
	private static final String ARRAY_SUFFIX = "[]";
	private static final TypeRegistry instance = new TypeRegistry();

	/**
	 * One converter per array tag, created on first use and shared across threads; writing (by
	 * class) and reading (by tag) reach the same instance.
	 */
	private final Map<String, IJsonConverter> arrayConverters = new ConcurrentHashMap<>();

	public static TypeRegistry getInstance() {
		return instance;
	}

	public IJsonConverter getAttributeType(Object value) {
		if (value == null) {
			return AttributeValueType.NULL;
		}
		// byte[] is left to the kinds below, so it is not written element by element.
		if (value.getClass().isArray() && value.getClass() != byte[].class) {
			return getConverterForClass(value.getClass());
		}
		// The first kind that matches wins, so a narrower kind has to be declared before a broader
		// one it overlaps with.
		for (AttributeValueType type : AttributeValueType.values()) {
			if (type.matches(value)) {
				return type;
			}
		}
		return AttributeValueType.UNKNOWN;
	}

	/**
	 * The converter for a "_t" tag; throws IllegalArgumentException for an unknown tag.
	 */
	public IJsonConverter getConverter(String contentType) {
		if (contentType == null) {
			throw new IllegalArgumentException("Attribute without content type '_t'");
		}
		// Nested tags recurse, e.g. "Id[][]" gives an array converter whose elements are "Id[]"
		// arrays.
		if (contentType.endsWith(ARRAY_SUFFIX)) {
			String elementType = contentType.substring(0, contentType.length() - ARRAY_SUFFIX.length());
			if (ArrayConverter.OBJECT.equals(elementType)) {
				return arrayConverter(null);
			}
			return arrayConverter(getConverter(elementType));
		}
		// Enum.valueOf is exact and case-sensitive.
		return AttributeValueType.valueOf(contentType);
	}

	/**
	 * Goes by class rather than by value, so an array whose elements are null still gets its
	 * element kind from the component type.
	 */
	private IJsonConverter getConverterForClass(Class c) {
		if (c.isArray() && c != byte[].class) {
			IJsonConverter element = getConverterForClass(c.getComponentType());
			// An element class of no kind gives the untyped "Object[]" converter, whose elements
			// each carry their own tag.
			return arrayConverter(element == AttributeValueType.UNKNOWN ? null : element);
		}
		for (AttributeValueType type : AttributeValueType.values()) {
			if (type.matchesClass(c)) {
				return type;
			}
		}
		return AttributeValueType.UNKNOWN;
	}

	private IJsonConverter arrayConverter(IJsonConverter element) {
		// This tag must equal getContentType() of the converter built for it, or reading and
		// writing would use different cache entries.
		String contentType = (element == null ? ArrayConverter.OBJECT : element.getContentType()) + ARRAY_SUFFIX;
		return arrayConverters.computeIfAbsent(contentType, it -> new ArrayConverter(element));
	}

	/**
	 * Arrays of a known element kind are the JSON array of their elements as that kind writes
	 * them, so the attribute reads {"_t":"Entity[]","value":[<entity>,...]} as the list results
	 * expect it. Arrays of other elements, e.g. Object[], write each element as a tagged attribute
	 * and are read back as Object[]. Nested arrays are arrays of JSON arrays.
	 */
	static class ArrayConverter implements IJsonConverter {

		static final String OBJECT = "Object";

		private final IJsonConverter element;
		private final Class componentClass;

		ArrayConverter(IJsonConverter element) {
			this.element = element;
			// For a nested array the element's matching class is itself an array class, so reading
			// builds an array of arrays.
			this.componentClass = element == null ? Object.class : element.getMatchingClass();
		}

		@Override
		public String getContentType() {
			return (element == null ? OBJECT : element.getContentType()) + ARRAY_SUFFIX;
		}

		@Override
		public boolean matches(Object o) {
			return o != null && matchesClass(o.getClass());
		}

		@Override
		public boolean matchesClass(Class c) {
			// isAssignableFrom follows array covariance, e.g. a String[] matches the Object[]
			// converter.
			return c != null && getMatchingClass().isAssignableFrom(c);
		}

		@Override
		public Class getMatchingClass() {
			return Array.newInstance(componentClass, 0).getClass();
		}

		@Override
		public Class<IRMarshallable> getMarshalClass() {
			// Arrays have no marshal class; callers must not ask one of an array converter.
			throw new IllegalStateException("Not supported for arrays");
		}

		@Override
		public JsonElement getJsonElement(Object o, JsonSerializationContext context) {
			JsonArray values = new JsonArray();
			// Array.getLength and Array.get also work on primitive arrays; Array.get boxes each
			// element.
			for (int i = 0; i < Array.getLength(o); i++) {
				Object item = Array.get(o, i);
				if (element == null) {
					// A null element is also written as a full attribute, under the NULL kind.
					values.add(VerboseAttributeSerializer.getVerboseJsonElement(new RAttribute(item), context));
				} else {
					// The element converter is never called with null; a null element becomes JSON
					// null.
					values.add(item == null ? JsonNull.INSTANCE : element.getJsonElement(item, context));
				}
			}
			return values;
		}

		@Override
		public Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement) {
			// A nested array arrives as the bare JSON array; a top-level one arrives as the whole
			// attribute object, whose "value" member holds the array.
			JsonArray values = jsonElement.isJsonArray() ? jsonElement.getAsJsonArray() : jsonElement.getAsJsonObject().getAsJsonArray("value");
			Object result = Array.newInstance(componentClass, values.size());
			for (int i = 0; i < values.size(); i++) {
				JsonElement value = values.get(i);
				Object converted;
				if (element == null) {
					RAttribute attribute = context.deserialize(value, RAttribute.class);
					// A JSON null element yields a null attribute and so a null element.
					converted = attribute == null ? null : attribute.getValue();
				} else if (value.isJsonNull()) {
					converted = null;
				} else {
					// An element that is a JSON object is its own item; otherwise the enclosing
					// item is passed on together with the element itself.
					converted = element.convertToObject(value.isJsonObject() ? value.getAsJsonObject() : item, context, value);
				}
				Array.set(result, i, converted);
			}
			return result;
		}
	}
}
