/*
 * Bridges AdapterException and JSON through the AdapterExceptionNode wrapper, so the wire shape is
 * set by that node class rather than by the exception's own fields.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.restful.v2.wrapper.AdapterExceptionNode;

import java.lang.reflect.Type;

public class AdapterExceptionAdapter implements JsonSerializer<AdapterException>, JsonDeserializer<AdapterException> {

    @Override
    public JsonElement serialize(AdapterException src, Type typeOfSrc, JsonSerializationContext context) {
        // The context serializes the node, not the exception, so Gson never reflects over the
        // exception object itself.
        return context.serialize(AdapterExceptionNode.marshal(src));
    }

    @Override
    public AdapterException deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        AdapterExceptionNode deserialize = context.deserialize(json, AdapterExceptionNode.class);
        // Reading into the node first and then unmarshalling mirrors serialize, so both directions
        // pass through the same node form.
        return deserialize.unmarshal();
    }
}
