/*
 * Reads AttributeKey values from JSON given either as a '$'-separated string or as an object with
 * system, name, form and identifier fields, and fills in a configured default system when a bare
 * string carries none. The static helpers build and parse the bare string form (name, optionally
 * followed by $identifier$form) that DialogSerializer and EntitySerializer use for their JSON
 * keys.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.restful.RAttributeKey;

import java.lang.reflect.Type;

public class AttributeKeySerializer implements JsonDeserializer<AttributeKey>   {

    final String defaultSystem;

    public AttributeKeySerializer(String defaultSystem) { this.defaultSystem = defaultSystem; }

    @Override
    public AttributeKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) {
            // More than three '$'-separated parts goes to RAttributeKey.unmarshalAttributeKey; up
            // to three parts, e.g. "Size$id$cm", is parsed as a bare key and given the default
            // system.
            if (json.getAsString().split("\\$").length>3) {
                return RAttributeKey.unmarshalAttributeKey(json.getAsString());
            } else {
                return unmarshalAttributeKeyWithoutSystem(json.getAsString(), defaultSystem);
            }
        } else {
            JsonObject object = json.getAsJsonObject();
            // In the object form each absent or JSON-null field becomes null, system included, so
            // no default system is applied on this path.
            String system = object.has("system")&&!object.get("system").isJsonNull() ? object.getAsJsonPrimitive("system").getAsString() : null;
            String name = object.has("name")&&!object.get("name").isJsonNull() ? object.getAsJsonPrimitive("name").getAsString() : null;
            String form = object.has("form")&&!object.get("form").isJsonNull() ? object.getAsJsonPrimitive("form").getAsString() : null;
            String identifier = object.has("identifier")&&!object.get("identifier").isJsonNull() ? object.getAsJsonPrimitive("identifier").getAsString() : null;
            return AttributeKey.getInstance(name, system, identifier, form);
        }
    }

    /**
     * Builds a key string that does not contain the system for the use when the system is already known
     */
    public static String marshalAttributeKeyToString(AttributeKey attrKey) {

        String ret = attrKey.getName();
        // Identifier and form are appended only if at least one is non-blank, and a null one is
        // written as empty, so name "A", identifier null, form "f" gives "A$$f".
        if ((attrKey.getForm()!=null&&!attrKey.getForm().trim().isEmpty()) || (attrKey.getIdentifier()!=null&&!attrKey.getIdentifier().trim().isEmpty())) {
            ret += "$" + (attrKey.getIdentifier()==null ? "" : attrKey.getIdentifier()) +
                    "$" + (attrKey.getForm()==null ? "" : attrKey.getForm());
        }

        return ret;
    }

    /**
     * @param attrString must not contain the system but be the bare attribute key
     */
    public static AttributeKey unmarshalAttributeKeyWithoutSystem(String attrString, String defaultSystem) {
        // String.split drops trailing empty strings, so "A$id$" yields two parts (form stays
        // null), while "A$$f" yields three with an empty identifier rather than null.
        String[] parts = attrString.split("\\$");
        if (parts.length == 1) {
            // no id, no form
            return AttributeKey.getInstance(parts[0], defaultSystem, null, null);
        } else {
            String name = parts[0];
            String id = parts[1];
            String form = null;
            if(parts.length > 2) {
                form = parts[2];
            }
            return AttributeKey.getInstance(name, defaultSystem, id, form);
        }
    }

}
