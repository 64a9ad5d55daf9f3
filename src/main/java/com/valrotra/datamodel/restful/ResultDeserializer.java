/*
 * Gson adapter for RResult envelopes in both directions. serialize wraps the payload in an
 * RAttribute and writes an object with the keys "_t", "result" and "details". deserialize reads
 * the same three keys: it decodes "result" as an RAttribute and unwraps it to the raw value, and
 * decodes "details" through the context. A JSON null gives null. Anything that is not an object,
 * or an object without "_t", raises IllegalStateException.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ResultDeserializer implements JsonDeserializer<RResult>, JsonSerializer<RResult>  { 

	@Override
	public RResult deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if(jsonElement.isJsonNull()){
			return null;
		}else if(jsonElement.isJsonObject()){
			JsonObject item = jsonElement.getAsJsonObject();
			if(item.get("_t") != null){
				String attributeType = item.get("_t").getAsString();
				RAttribute att = context.deserialize(item.getAsJsonObject("result"), RAttribute.class);
				RResultDetails details = context.deserialize(item.getAsJsonObject("details"), RResultDetails.class);
							
				RResult result = new RResult();
				// The payload is unwrapped twice: RAttribute.unmarshal yields an attribute, and
				// getValue yields its raw value. This gives back what serialize wrapped with new
				// RAttribute(src.getResult()).
				result.setResult(att.unmarshal().getValue());
				result.setContentType(attributeType);
				result.setDetails(details);
				
				return result;
				
			}else{
				throw new IllegalStateException("Missing JSON '_t' field");
			}
			
		}else{
			throw new IllegalStateException("Invalid element " + jsonElement);
		}
		
	}

	@Override
	public JsonElement serialize(RResult src, Type typeOfSrc, JsonSerializationContext context) {
		// The payload is wrapped in an RAttribute so that the deserialize side can decode "result"
		// as an RAttribute, whatever the payload type is.
		RAttribute result = new RAttribute(src.getResult());
		JsonElement serialized = context.serialize(result);
		JsonObject resultObject = new JsonObject();
		
		resultObject.addProperty("_t", src.getContentType());
		resultObject.add("result", serialized);
		resultObject.add("details", context.serialize(src.getDetails()));
		
		return resultObject;
	}
}
