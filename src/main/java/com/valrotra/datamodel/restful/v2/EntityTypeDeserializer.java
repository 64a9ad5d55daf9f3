/*
 * Converts EntityType values to and from JSON for Gson, using one configured default system for
 * string forms. Reading accepts a JSON string or an object holding both "system" and "type".
 * Writing always produces the string form from REntityType.toStringRepresentation, so a type read
 * in as an object is written back out as a string.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.REntityType;

import java.lang.reflect.Type;

public class EntityTypeDeserializer implements JsonDeserializer<EntityType>, JsonSerializer<EntityType> {
    /**
     * Passed with every string input to REntityType.fromStringRepresentation. Neither the object
     * form nor serialize uses it.
     */
    final String defaultSystem;

    public EntityTypeDeserializer(String defaultSystem) {
        this.defaultSystem = defaultSystem;
    }

    @Override
    public EntityType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json instanceof JsonPrimitive) {
            return REntityType.fromStringRepresentation(json.getAsString(), defaultSystem);
        } else if (json instanceof JsonObject) {
            // Both keys are required. An object with only one of them is rejected rather than
            // completed from defaultSystem.
            if (((JsonObject) json).has("system") && ((JsonObject) json).has("type")) {
                return com.valrotra.datamodel.EntityType.getInstance(((JsonObject) json).get("system").getAsString(), ((JsonObject) json).get("type").getAsString());
            } else {
                throw new AdapterException("EntityType needs to be either TYPE, SYSTEM$TYPE or JSON {system:SYSTEM, type:TYPE}");

            }
        } else {
            // Reached for arrays and any other element that is neither a primitive nor an object.
            throw new IllegalStateException("Invalid EntityType format:" + json.toString());
        }

    }

    @Override
    public JsonElement serialize(EntityType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(REntityType.toStringRepresentation(src));
    }
}
