/*
 * Gson deserializer that builds the RParameterList of a service call body by hand. Each parameter
 * element is read as RAttribute in array order. Session data and expand attributes are read only
 * when present and not JSON null. The parameter list is always set, empty when its member is
 * missing or null, while the other two keep what new RParameterList() gives them.
 */
package com.valrotra.datamodel.restful.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valrotra.datamodel.restful.RAttribute;
import com.valrotra.datamodel.restful.RExpandAttributes;
import com.valrotra.datamodel.restful.RParameterList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the body of a service call, {"_t":"RParameterList","parameter":[<attribute>,...],
 * "clientsessiondata":{...},"expandAttributes":{...}}, as the client writes it; missing parts
 * stay empty.
 */
public class ServiceParameterDeserializer implements JsonDeserializer<RParameterList> {

	/**
	 * Session data values stay as raw JsonElement trees and are not bound to any Java type.
	 */
	private static final Type SESSION_DATA = new TypeToken<Map<String, JsonElement>>() { }.getType();

	@Override
	public RParameterList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		RParameterList list = new RParameterList();
		List<RAttribute> parameter = new ArrayList<>();
		if (isSet(object, "parameter")) {
			// getAsJsonArray throws ClassCastException if parameter is not an array, and a null
			// element in the array adds null to the list.
			for (JsonElement element : object.getAsJsonArray("parameter")) {
				parameter.add(context.deserialize(element, RAttribute.class));
			}
		}
		// The list is set after the loop, so the parameter list is never null, even for a body
		// without parameters.
		list.setParameter(parameter);
		if (isSet(object, "clientsessiondata")) {
			list.setClientsessiondata(context.deserialize(object.get("clientsessiondata"), SESSION_DATA));
		}
		if (isSet(object, "expandAttributes")) {
			list.setExpandAttributes(context.deserialize(object.get("expandAttributes"), RExpandAttributes.class));
		}
		return list;
	}

	private static boolean isSet(JsonObject object, String member) {
		// A member given as JSON null counts the same as a missing one.
		return object.has(member) && !object.get(member).isJsonNull();
	}
}
