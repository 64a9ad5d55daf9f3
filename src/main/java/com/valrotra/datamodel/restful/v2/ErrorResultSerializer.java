/*
 * Writes an ErrorResult as one flat JSON object. The wrapper from buildSerializationWrapper is
 * serialized through the context, and each problem property of the result's AdapterException is
 * then added at the top level.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.restful.v2.wrapper.RFC7807ResultNode;
import com.valrotra.datamodel.result.ErrorResult;

import java.lang.reflect.Type;

public class ErrorResultSerializer implements JsonSerializer<ErrorResult> {


    @Override
    public JsonElement serialize(ErrorResult attribute, Type type, JsonSerializationContext jsonSerializationContext) {
        RFC7807ResultNode src = attribute.buildSerializationWrapper();
        // The cast assumes the wrapper serializes to a JSON object.
        JsonObject object = (JsonObject) jsonSerializationContext.serialize(src);
        for (String key : attribute.getAdapterException().getProblemProperties().keySet()) {
            // JsonObject.add replaces an existing member, so a problem property with the same name
            // as a wrapper field overrides that field.
            object.add(key, jsonSerializationContext.serialize(attribute.getAdapterException().getProblemProperties().get(key)));
        }
        return object;
    }


}
