/*
 * Reads service call parameters from a request JSON object and converts them on demand into the
 * target method's parameter types through the marshaller's Gson. The constructor flattens the
 * required "parameter" member, whether object or array, into a positional list. The methods get,
 * getAsString and isAssignableFrom then index into that list. The method getServiceType asks the
 * marshaller to derive the type from the whole parameter element.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valrotra.client.webservice.AdapterException;

import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonParameterProvider implements IParameterProvider {
	protected final List<JsonElement> parameter;
	private final JsonElement parameterElement;
	private Map<String, JsonElement> clientsessiondata;
	protected final IMarshaller marshalHelper;


	public JsonParameterProvider(JsonObject call, IMarshaller marshalHelper) {
		// A missing parameter member, or one that is a primitive or null, is rejected as
		// BAD_REQUEST before anything is stored.
		if(!call.has("parameter") || !(call.get("parameter").isJsonObject() || call.get("parameter").isJsonArray())) {
			throw new AdapterException("Missing 'parameter' object in request json.(example: {\"parameter\":{...}}", Response.Status.BAD_REQUEST);
		}
		this.parameter = new ArrayList<>();
		this.parameterElement = call.get("parameter");
		if(call.get("parameter").isJsonObject()) {
			// For an object, member names are discarded and values are taken in the object's
			// insertion order, so position, not name, matches the method's parameters.
			for(Map.Entry<String, JsonElement> o:call.get("parameter").getAsJsonObject().entrySet()) {
				this.parameter.add(o.getValue());
			}
		}
		else {
			for(JsonElement element: call.get("parameter").getAsJsonArray()) {
				this.parameter.add(element);
			}
		}

		if(call.has("clientsessiondata")) {
			// Client session data is optional; when it is absent the field stays null.
			this.clientsessiondata=marshalHelper.getGson().fromJson(call.getAsJsonObject("clientsessiondata"),new TypeToken<Map<String, JsonElement>>() {}.getType());
		}
		this.marshalHelper = marshalHelper;
	}

	public static List<String> buildDebugInfo(Method m) {
		List<String> o = new ArrayList<>();
		int i=0;
		for(Parameter p: m.getParameters()) {
			// Produces entries such as "count:int" when parameter names were compiled in, and
			// otherwise just "int"; the error message in get uses this list.
			o.add((p.isNamePresent()?p.getName()+":":"")+m.getParameterTypes()[i].getSimpleName());
			i++;
		}
		return o;
	}

	@Override
	public Object get(int index, Method m) {
		try {
			// An index past the supplied values yields null, so a call may omit trailing
			// parameters.
			if(index >= parameter.size()) {
				return null;
			}

			// The generic parameter type is used, so type arguments such as List<Foo> guide
			// deserialization of the elements.
			final TypeToken<?> typeToken = TypeToken.get(m.getGenericParameterTypes()[index]);
			return get(index,typeToken.getType());
		} catch(Throwable e) {
			// Any failure, including an index beyond the method's parameters, is wrapped as
			// BAD_REQUEST along with the expected signature.
			throw AdapterException.createSerializableExceptionWrapper("Error parsing parameter at index "+index+":"+e.getMessage()+" expected:"+ buildDebugInfo(m), e, Response.Status.BAD_REQUEST);
		}
	}

	protected Object get(int index, Type t) {
		try {
			if(index >= parameter.size()) {
				return null;
			}
			return marshalHelper.getGson().fromJson(parameter.get(index),t);
		} catch(Throwable e) {
			throw AdapterException.createSerializableExceptionWrapper("Error parsing parameter at index "+index+":"+e.getMessage(), e, Response.Status.BAD_REQUEST);
		}
	}

	@Override
	public int size() {
		return parameter.size();
	}

	@Override
	public String getAsString(int i) {
		if(i >= parameter.size()) {
			return null;
		}

		if(parameter.get(i) == null) {
			return "";
		}

		// JSON strings come back without quotes, and other values as their JSON text, e.g. 5 gives
		// "5" and {"a":1} stays {"a":1}.
		if(parameter.get(i).isJsonPrimitive() && parameter.get(i).getAsJsonPrimitive().isString()) {
			return parameter.get(i).getAsJsonPrimitive().getAsString();
		}

		return ""+parameter.get(i);
	}

	@Override
	public String getServiceType() {
		return marshalHelper.determineServiceCallType(parameterElement).getType();
	}

	@Override
	public boolean isAssignableFrom(int index, Class clazz) {
		if (index>=parameter.size()) {
			return false;
		}
		// Only String can yield true, and only when the value is a JSON string; every other class
		// yields false.
		if (clazz==String.class) {
			if (parameter.get(index)==null) {
				return false;
			}
			return parameter.get(index).isJsonPrimitive() && parameter.get(index).getAsJsonPrimitive().isString();
		}
		return false;
	}

}
