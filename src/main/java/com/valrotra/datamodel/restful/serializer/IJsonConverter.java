package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.valrotra.datamodel.restful.IRMarshallable;

/**
 * Converts attribute values of one kind to and from JSON; getContentType is the "_t" tag the kind
 * travels under.
 */
public interface IJsonConverter {

	String getContentType();

	/**
	 * True if the value is of this kind; never true for null except for the NULL kind.
	 */
	boolean matches(Object o);

	boolean matchesClass(Class c);

	Class getMatchingClass();

	Class<IRMarshallable> getMarshalClass();

	/**
	 * convertToObject of the same converter must read this result back. The pair together fixes
	 * the wire form of the kind.
	 */
	JsonElement getJsonElement(Object o, JsonSerializationContext jsonSerializationContext);

	/**
	 * Reads a value back from what getJsonElement wrote. For an attribute, item and jsonElement are
	 * both the attribute object (see VerboseAttributeSerializer); for an array element,
	 * jsonElement is the element and item the element if it is an object, otherwise the array's
	 * attribute object.
	 */
	Object convertToObject(JsonObject item, JsonDeserializationContext context, JsonElement jsonElement);
}
