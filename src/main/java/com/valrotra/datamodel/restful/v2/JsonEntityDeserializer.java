/*
 * Turns a JSON object into an EntityNode by sorting its members by key. "_id" becomes the ID, keys
 * starting with "Count_" become relation counts, and every other member is kept as a raw JSON
 * attribute.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.restful.v2.wrapper.EntityNode;

import java.lang.reflect.Type;
import java.util.Map;

public class JsonEntityDeserializer implements JsonDeserializer<EntityNode> {
    @Override
    public EntityNode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // fails early if the element is not a JSON object
        json.getAsJsonObject();
        EntityNode e = new EntityNode();


        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            if (entry.getKey().equals("_id")) {
                // The ID goes through the context, so the registered ClientIDAttribute adapter
                // parses it.
                ClientIDAttribute id = context.deserialize(entry.getValue(), ClientIDAttribute.class);
                e.setID(id);

            } else if (entry.getKey().startsWith("Count_")) {
                // Example: "Count_orders": 3 stores 3 under "orders". getAsBigInteger also accepts
                // numeric strings. intValue keeps only the low 32 bits of a larger number.
                int value = entry.getValue().getAsBigInteger().intValue();
                e.getAvailableRelations().put(entry.getKey().substring("Count_".length()), value);

            } else {
                e.getAttributes().put(entry.getKey(), entry.getValue());
            }
        }
        return e;


    }
}
