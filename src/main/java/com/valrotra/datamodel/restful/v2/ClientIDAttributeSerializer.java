/*
 * Writes a ClientIDAttribute through the ClientIDNode wrapper, trimming empty sections, and reads
 * one back from either a plain string or an object with "value" and an optional "idData".
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.restful.v2.wrapper.ClientIDNode;

import java.lang.reflect.Type;
import java.util.Map;

public class ClientIDAttributeSerializer implements JsonSerializer<ClientIDAttribute>, JsonDeserializer<ClientIDAttribute> {
    @Override
    public JsonElement serialize(ClientIDAttribute attribute, Type type, JsonSerializationContext jsonSerializationContext) {
        ClientIDNode marshal = ClientIDNode.marshal(attribute);
        // The "persistent" entry is removed from the node's idData before serializing, so it never
        // appears in the output.
        marshal.getIdData().remove("persistent");
        JsonObject serialize = (JsonObject) jsonSerializationContext.serialize(marshal);
        // Checked after that removal, so idData that held only "persistent" is dropped entirely.
        if(marshal.getIdData().isEmpty()) {
            serialize.remove("idData");
        }
        if(attribute.getSupportedTypes()==null||attribute.getSupportedTypes().isEmpty()) {
            serialize.remove("supportedTypes");
        }
        return serialize;
    }

    @SuppressWarnings("serial")
    @Override
    public ClientIDAttribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ClientIDAttribute attribute;
        // A bare string is taken as the value with no extra data.
        if (json.isJsonPrimitive()) {
            attribute = new ClientIDAttribute(json.getAsString());
        } else {
            JsonObject object = json.getAsJsonObject();
            // "value" is required in the object form; members other than it and "idData", such as
            // supportedTypes, are not read.
            String value = object.get("value").getAsString();
            attribute = new ClientIDAttribute(value);
            if(object.has("idData")) {
                // idData must be an object of string values; each entry is added to the
                // attribute's data.
                Map<String, String> data = context.deserialize(object.get("idData"), new TypeToken<Map<String, String>>() { }.getType());
                attribute.addAllData(data);
            }

        }
        return attribute;
    }
}
