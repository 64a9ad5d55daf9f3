/*
 * Converts an Entity to and from a flat JSON object: its client ID under "_id", each attribute
 * under its key string with an optional display companion, and available relation counts under
 * "Count_" keys. Deserialize walks the entries in JSON order, skips relation data, and resolves
 * attribute keys against a current system that starts as the default and switches to the ID type's
 * system once "_id" is read. buildAttributeKeyString is the key format that DialogSerializer also
 * writes.
 */
package com.valrotra.datamodel.restful.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntitySerializer implements JsonSerializer<Entity>, JsonDeserializer<Entity> {
	
	private static final Logger log = LoggerFactory.getLogger(EntitySerializer.class);

	public static final String CLIENTID_FIELD_NAME = "_id";
	public static final String AVAILABLE_PREFIX = "Count_";
	/**
	 * The relation keys are "_rel" and "_rel_role"; on read both are skipped, as is any array
	 * holding an object with "_rel_role".
	 */
	private static final String REL_MARKER = "_rel";
	public static final String REL_ROLE = REL_MARKER + "_role";
    public static final String DISPLAY_SUFFIX = "_DISPLAY";

    /**
     * System used for attribute keys until an "_id" entry supplies the entity type's system.
     */
    final String defaultSystem;

    public EntitySerializer(String defaultSystem) { this.defaultSystem = defaultSystem; }

    @Override
    public JsonElement serialize(Entity attribute, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject json = new JsonObject();
        if(attribute.getID()!=null) {
            // The ID must serialize to a JSON object, since extra supported types are added into
            // it.
            JsonObject id = (JsonObject) jsonSerializationContext.serialize(attribute.getID());
            List<EntityType> additionalTypes = new ArrayList<>();
            for(EntityType supportedType : attribute.getSupportedTypes()) {
                // Only types other than the ID's own type and the null entity type are listed, and
                // "supportedTypes" is added only when at least one remains.
                if(!supportedType.equals(attribute.getID().getType()) && !supportedType.equals(EntityType.NULL_TYPE)) {
                    additionalTypes.add(supportedType);
                }
            }
            if(!additionalTypes.isEmpty()) {
                id.add("supportedTypes", jsonSerializationContext.serialize(additionalTypes));
            }
            json.add(CLIENTID_FIELD_NAME, id);
        }
        for (Attribute s : attribute.getAttributeList().stream().sorted(Comparator.comparing(Attribute::getName, Comparator.comparing(String::toLowerCase))).collect(Collectors.toList())) {
            try {
                json.add(buildAttributeKeyString(s.getKey()), jsonSerializationContext.serialize(s.getValue()));
            } catch (Exception e) {
        	log.warn("Unable to serialize attribute {} of entity {} id {}", s.getName(), attribute.getDisplay(), attribute.getID().getShortRepresentation());
        	throw e;
            }
            if(s.hasDisplayedValue()) {
                json.add(buildAttributeKeyString(s.getKey()) + DISPLAY_SUFFIX, jsonSerializationContext.serialize(s.getDisplayedValue()));
            }
        }
        // Each available relation count becomes "Count_<name>", e.g. "orders" gives
        // "Count_orders".
        for(String s: attribute.getAvailableRelations().keySet()) {
            json.add(AVAILABLE_PREFIX + s, jsonSerializationContext.serialize(attribute.getAvailableRelations().get(s)));
        }
        return json;
    }

    public static String buildAttributeKeyString(AttributeKey key) {
        // Name alone unless form or identifier is non-blank; otherwise name$identifier$form with
        // nulls as empty, e.g. name "A", identifier "7", form null gives "A$7$", which reads back
        // with form null.
        if ((key.getForm()!=null&&!key.getForm().trim().isEmpty()) || (key.getIdentifier()!=null&&!key.getIdentifier().trim().isEmpty())) {
            return key.getName() + "$" + (key.getIdentifier()==null ? "" : key.getIdentifier()) +
                    "$" + (key.getForm()==null ? "" : key.getForm());
        }
        return key.getName();
    }

    @Override
    public Entity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Entity e = new Entity();

        String system = defaultSystem;
        Map<AttributeKey, String> displayCache = new HashMap<>();
        for(Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // skip relations
            if(entry.getValue().isJsonArray()) {
                boolean isRelation = false;
                for(JsonElement element : entry.getValue().getAsJsonArray()) {
                    if(element.isJsonObject() && element.getAsJsonObject().has(REL_ROLE)) {
                        isRelation = true;
                    }
                }
                if(isRelation) {
                    continue;
                }
            }

            if(entry.getKey().equals(REL_MARKER)||entry.getKey().equals(REL_ROLE)) {
                // skip relations
            } else if (entry.getKey().equals(CLIENTID_FIELD_NAME)) {
                ClientIDAttribute id = context.deserialize(entry.getValue(), ClientIDAttribute.class);
                e.setID(id);
                e.setType(id.getType());
                // Attributes and display keys that appear before "_id" in the JSON keep the
                // default system; only later entries get this one.
                system = id.getType().getSystem();
            } else if (entry.getKey().endsWith(DISPLAY_SUFFIX)) {
                String keyString = entry.getKey().substring(0, entry.getKey().length() - DISPLAY_SUFFIX.length());
                AttributeKey key = AttributeKeySerializer.unmarshalAttributeKeyWithoutSystem(keyString, system);
                displayCache.put(key, entry.getValue().getAsString());
            } else if (entry.getKey().startsWith(AVAILABLE_PREFIX)) {
                // The count is read as a BigInteger and narrowed to int, keeping only the low 32
                // bits of larger values.
                int value = entry.getValue().getAsBigInteger().intValue();
                e.setAvailableRelation(entry.getKey().substring(AVAILABLE_PREFIX.length()), value);
            } else {
                AttributeKey key = AttributeKeySerializer.unmarshalAttributeKeyWithoutSystem(entry.getKey(), system);
                e.addAttribute(new Attribute(key, entry.getValue()));
            }
        }
        // Display values are applied after all entries are read, since a display key may precede
        // its attribute; unmatched ones are dropped.
        for(AttributeKey attributeKey : displayCache.keySet()) {
            if(e.hasAttribute(attributeKey)) {
                e.getAttribute(attributeKey).setDisplayedValue(displayCache.get(attributeKey));
            }
        }
        return e;
    }
}
