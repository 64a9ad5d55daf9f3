/*
 * Maps the "expand" argument between a JSON array of attribute-key strings and ExpandAttributes.
 * Reading parses each string into an AttributeKey with the default system name. Writing emits only
 * each key's name.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.restful.RAttributeKey;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class ExpandAttributeSerializer implements JsonSerializer<ExpandAttributes>, JsonDeserializer<ExpandAttributes> {
    final String defaultSystemName;

    public ExpandAttributeSerializer(String defaultSystemName) {
        this.defaultSystemName = defaultSystemName;
    }

    @Override
    public ExpandAttributes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // JSON null yields null instead of an empty ExpandAttributes. Any other non-array input
        // makes getAsJsonArray throw.
        if (json.isJsonNull()) {
            return null;
        }
        JsonArray array = json.getAsJsonArray();
        // A set, so a key repeated in the array collapses into one entry.
        Set<AttributeKey> elements = new HashSet<>();
        for (JsonElement element : array) {
            // Objects, arrays and nulls inside the array are skipped without error.
            if (element.isJsonPrimitive()) {
                AttributeKey key = RAttributeKey.unmarshalRAttributeKey(element.getAsString(), defaultSystemName);
                elements.add(key);
            }

        }

        // Lookaheads are not part of this array. MarshalHelperV2.getExpandAttributes sets them
        // separately from the "lookahead" argument.
        return new ExpandAttributes(elements, null);

    }

    @Override
    public JsonElement serialize(ExpandAttributes src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        for (AttributeKey attributeKey : src.getAttributeKeys()) {
            // Only getName() is written, so the system part of a key does not appear in the
            // output.
            array.add(attributeKey.getName());
        }
        return array;
    }
}
