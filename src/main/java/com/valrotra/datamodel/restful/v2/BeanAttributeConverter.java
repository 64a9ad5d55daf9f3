/*
 * Turns loosely typed request values, either JSON trees or arbitrary objects, into a requested
 * Java type using the marshaller's Gson. Values already of the target type pass through, numeric
 * strings are narrowed by hand, objects carrying both "value" and "displayedValue" are unwrapped
 * to their value and converted again, and arrays of non-primitive elements are built element by
 * element with the same unwrapping; everything else goes to Gson.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.restful.IMarshaller;

import jakarta.ws.rs.core.Response;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A class to convert a bean attribute in search/query parameters
 *
 */
public class BeanAttributeConverter  {
	/**
	 * Shared stateless instance; the recursive unwrapping calls go through it.
	 */
	final static BeanAttributeConverter instance = new BeanAttributeConverter();

	public static BeanAttributeConverter getInstance() {
		return instance;
	}

	/**
	 * True only for a JSON object holding both a "value" and a "displayedValue" member; no other
	 * members are checked.
	 */
	public static <T> boolean isValidValue(JsonElement value) {
		boolean isValidValue = false;
		if (value.isJsonObject()) {
			isValidValue = ((JsonObject)value).has("value") && ((JsonObject)value).has("displayedValue");
		}		
		return isValidValue;
	}

	
	public <T> T convert(Type type, Object s, IMarshaller marshaller) {
		// Non-JSON input is first turned into a JSON tree with the same Gson, so conversion always
		// runs through Gson's registered adapters.
		JsonElement json = s instanceof JsonElement ? (JsonElement)s : marshaller.getGson().toJsonTree(s);
		return (T) marshaller.getGson().fromJson(json, type);
	}

	public <T> T convert(Class<T> requestedClass, Object s, IMarshaller marshaller) {
		if (s == null) {
			return null;
		}

		// An instance of the requested class is returned as is, without going through Gson.
		if(requestedClass.isAssignableFrom(s.getClass())){
			return (T) s;
		}
		JsonElement json = s instanceof JsonElement ? (JsonElement)s : marshaller.getGson().toJsonTree(s);
		if (json.isJsonNull()) {
			return null;
		} else if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString() && Number.class.isAssignableFrom(requestedClass)) {
			// True for Double and also for Number itself, so the NaN and infinity spellings are
			// recognised for both.
			if (requestedClass.isAssignableFrom(Double.class)) {
				if ("NaN".equals(json.getAsString())) {
					return (T) Double.valueOf(Double.NaN);
				} else if ("Infinity".equals(json.getAsString())) {
					return (T) Double.valueOf(Double.POSITIVE_INFINITY);
				} else if ("-Infinity".equals(json.getAsString())) {
					return (T) Double.valueOf(Double.NEGATIVE_INFINITY);
				}
			}			
			// numeric strings are parsed through BigDecimal and narrowed to the requested type
			BigDecimal decimal = json.getAsBigDecimal();
			Object result;
			// Checks run from Integer downward, so a request for Number lands on Integer and "3.5"
			// becomes 3; narrowing keeps only low-order bits, so "300" as Byte gives 44.
			if (requestedClass.isAssignableFrom(Integer.class)) {
				result = decimal.intValue();
			} else if (requestedClass.isAssignableFrom(Double.class)) {
				result = decimal.doubleValue();
			} else if (requestedClass.isAssignableFrom(Float.class)) {
				result = decimal.floatValue();
			} else if (requestedClass.isAssignableFrom(Short.class)) {
				result = decimal.shortValue();
			} else if (requestedClass.isAssignableFrom(Byte.class)) {
				result = decimal.byteValue();
			} else if (requestedClass.isAssignableFrom(Long.class)) {
				result = decimal.longValue();
			} else if (requestedClass.isAssignableFrom(BigDecimal.class)) {
				result = decimal;
			} else if (requestedClass.isAssignableFrom(BigInteger.class)) {
				result = decimal.toBigInteger();
			} else {
				throw new IllegalArgumentException("Unsupported type " + requestedClass);
			}
			return (T) result;
		} else if (!json.isJsonPrimitive() && String.class.isAssignableFrom(requestedClass)) {
			throw new AdapterException("Json data '" + json + "' is not a json primitive/string but string data was expected.", Response.Status.BAD_REQUEST);
		} else if (isValidValue(json) && !ValidValueObject.class.isAssignableFrom(requestedClass)) {
			ValidValueObject vvo = marshaller.getGson().fromJson(json, ValidValueObject.class);
			return (T) BeanAttributeConverter.getInstance().convert(requestedClass, vvo.getValue(), marshaller);
		} else {
			if (requestedClass.isArray() && json.isJsonArray()) {
				Class elementClass = requestedClass.getComponentType();
				// A primitive component type such as int[] cannot be cast to Object[], so those
				// arrays fall through to Gson at the end.
				if (!elementClass.isPrimitive()) {
					Object[] result = (Object[]) Array.newInstance(elementClass, json.getAsJsonArray().size());
					JsonArray array = json.getAsJsonArray();
					int i = 0;
					for (JsonElement element : array) {
						if (isValidValue(element) && !ValidValueObject.class.isAssignableFrom(elementClass)) {
							ValidValueObject vvo = marshaller.getGson().fromJson(element, ValidValueObject.class);
							result[i] = (T) BeanAttributeConverter.getInstance().convert(elementClass, vvo.getValue(), marshaller);
						} else {
							result[i] = marshaller.getGson().fromJson(element, elementClass);
						}
						i++;
					}
					return (T) result;
				}
			}
			return (T) marshaller.getGson().fromJson(json, requestedClass);
		}

	}
}
