/*
 * Converts a Dialog to and from a flat JSON object keyed by attribute key strings. Attributes of
 * the default system, of no system or of the null entity type's system sit at the top level, while
 * others are grouped under a "_<system>_" object; each attribute may have a companion key ending
 * in EntitySerializer.DISPLAY_SUFFIX for its displayed value, and attribute types go under
 * "_attributeTypes". Keys are built with EntitySerializer.buildAttributeKeyString and parsed with
 * AttributeKeySerializer.unmarshalAttributeKeyWithoutSystem, so both directions share the
 * name$identifier$form format.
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
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class DialogSerializer implements JsonSerializer<Dialog>, JsonDeserializer<Dialog> {

    public static final String ATTRIBUTE_TYPES = "_attributeTypes";
    public static final String TYPE = "_type";
    /**
     * System given to top-level keys on read, and the system whose attributes are written without
     * a group on write.
     */
    private final String defaultSystem;

    public DialogSerializer(String defaultSystem) {
        this.defaultSystem = defaultSystem;
    }

    @Override
    public JsonElement serialize(Dialog attribute, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject json = new JsonObject();
        // The types object is written only when there are types; its keys carry no system, and on
        // read they all get the default system.
        if (!attribute.getAttributeTypes().isEmpty()) {
            JsonObject object = new JsonObject();
            json.add(ATTRIBUTE_TYPES, object);
            for (AttributeKey s : attribute.getAttributeTypes().keySet()) {
                object.add(EntitySerializer.buildAttributeKeyString(s), jsonSerializationContext.serialize(attribute.getAttributeTypes().get(s)));
            }
        }

        Set<Attribute> serializeWithoutSystem = new HashSet<>();
        Set<Attribute> withSystem = new HashSet<>();
        for (Attribute current : attribute.getAttributeList()) {
            String system = current.getSystem();
            // A null system, the default system and the null entity type's system are all written
            // unwrapped, so on read all of them come back with the default system.
            if (system == null || Objects.equals(system, defaultSystem) || Objects.equals(system, EntityType.NULL_TYPE.getSystem())) {
                serializeWithoutSystem.add(current);
            } else {
                withSystem.add(current);
            }
        }

        addAttributes(serializeWithoutSystem, jsonSerializationContext, json);

        // Distinct systems are gathered into a set, so the "_<system>_" groups are not written in
        // sorted order, unlike the attributes inside each group.
        Set<String> otherSystemNames = withSystem.stream().map(a -> a.getSystem()).collect(Collectors.toSet());

        for (String s : otherSystemNames) {
            JsonObject systemElement = new JsonObject();
            // The group key wraps the system in underscores, e.g. system "abc" gives "_abc_";
            // deserialize strips one character from each end.
            json.add("_" + s + "_", systemElement);
            // Filters withSystem for attributes of that system; null-system ones sort into the
            // unwrapped set and never reach this filter.
            addAttributes(withSystem.stream().filter(it -> s.equals(it.getSystem())).collect(Collectors.toList()), jsonSerializationContext, systemElement);
        }


        return json;
    }

    public void addAttributes(Collection<Attribute> attributes, JsonSerializationContext jsonSerializationContext,
                              JsonObject json) {
        // Attributes are written in name order ignoring case, each display key right after its
        // value when a displayed value exists.
        for (Attribute s : attributes.stream().sorted(Comparator.comparing(Attribute::getName, Comparator.comparing(String::toLowerCase))).collect(Collectors.toList())) {
            json.add(EntitySerializer.buildAttributeKeyString(s.getKey()), jsonSerializationContext.serialize(s.getValue()));
            if (s.hasDisplayedValue()) {
                json.add(EntitySerializer.buildAttributeKeyString(s.getKey()) + EntitySerializer.DISPLAY_SUFFIX, jsonSerializationContext.serialize(s.getDisplayedValue()));
            }
        }
    }

    @Override
    public Dialog deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // JSON null yields a null Dialog rather than an empty one.
        if (json.isJsonNull()) {
            return null;
        }
        Dialog dialog = new Dialog(defaultSystem);
        JsonObject object = json.getAsJsonObject();
        Map<AttributeKey, String> displayCache = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {

            // The reserved keys are tested before the group test, so "_type" and "_attributeTypes"
            // are never read as system groups.
            if (entry.getKey().equals(TYPE)) {
                dialog.setType(context.deserialize(entry.getValue(), EntityType.class));
            } else if (entry.getKey().equals(ATTRIBUTE_TYPES)) {
                if (entry.getValue().isJsonObject()) {
                    JsonObject typesObj = entry.getValue().getAsJsonObject();
                    for (Map.Entry<String, JsonElement> stringJsonElementEntry : typesObj.entrySet()) {
                        AttributeKey key = AttributeKeySerializer.unmarshalAttributeKeyWithoutSystem(stringJsonElementEntry.getKey(), defaultSystem);
                        AttributeType type = context.deserialize(stringJsonElementEntry.getValue(), AttributeType.class);
                        dialog.addAttributeType(key, type);
                    }
                }
            } else if (entry.getValue().isJsonObject() && entry.getKey().startsWith("_") && entry.getKey().endsWith("_")) {
                String system = entry.getKey().substring(1, entry.getKey().length() - 1);
                for (Map.Entry<String, JsonElement> stringJsonElementEntry : entry.getValue().getAsJsonObject().entrySet()) {
                    if (stringJsonElementEntry.getKey().endsWith(EntitySerializer.DISPLAY_SUFFIX)) {
                        String keyString = stringJsonElementEntry.getKey().substring(0, stringJsonElementEntry.getKey().length() - EntitySerializer.DISPLAY_SUFFIX.length());
                        AttributeKey key = AttributeKeySerializer.unmarshalAttributeKeyWithoutSystem(keyString, system);
                        // Display values are held back because a display key may come before its
                        // attribute in the JSON.
                        displayCache.put(key, stringJsonElementEntry.getValue().getAsString());
                    } else {
                        AttributeKey key = AttributeKeySerializer.unmarshalAttributeKeyWithoutSystem(stringJsonElementEntry.getKey(), system);
                        // The raw JsonElement is stored as the attribute's value, not converted to
                        // a Java type.
                        dialog.addAttribute(new Attribute(key, stringJsonElementEntry.getValue()));
                    }
                }
            } else {
                if (entry.getKey().endsWith(EntitySerializer.DISPLAY_SUFFIX)) {
                    String keyString = entry.getKey().substring(0, entry.getKey().length() - EntitySerializer.DISPLAY_SUFFIX.length());
                    AttributeKey key = AttributeKeySerializer.unmarshalAttributeKeyWithoutSystem(keyString, defaultSystem);
                    displayCache.put(key, entry.getValue().getAsString());
                } else {
                    AttributeKey key = AttributeKeySerializer.unmarshalAttributeKeyWithoutSystem(entry.getKey(), defaultSystem);
                    dialog.addAttribute(new Attribute(key, entry.getValue()));
                }
            }
        }
        // Display values are applied only once all attributes exist; a display key with no
        // matching attribute is dropped.
        for (AttributeKey attributeKey : displayCache.keySet()) {
            if (dialog.hasAttribute(attributeKey)) {
                dialog.getAttribute(attributeKey).setDisplayedValue(displayCache.get(attributeKey));
            }
        }
        return dialog;
    }
}
