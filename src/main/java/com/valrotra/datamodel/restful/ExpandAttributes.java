/*
 * Wraps the marshalled RExpandAttributes form of an expand request. It holds attribute keys as
 * strings and lookaheads that map entity type strings to relation names. Constructors fill it
 * either from AttributeKey objects or from key strings resolved against a default system. The
 * getters decode the stored strings back into AttributeKey and EntityType values on every call.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExpandAttributes {

    final RExpandAttributes attributes;

    /**
     * Shared instance built by the no-argument constructor.
     */
    public static final ExpandAttributes EMPTY = new ExpandAttributes();

    public ExpandAttributes() {
        attributes = new RExpandAttributes();
    }


    public ExpandAttributes(RExpandAttributes attrs) {
        this.attributes = attrs;
    }

    public ExpandAttributes(Collection<AttributeKey> keys, Map<String, List<String>> lookaheads) {
        attributes = new RExpandAttributes();
        // Null keys or null lookaheads become empty collections, so this constructor never stores
        // null for either.
        if (keys == null) {
            keys = Collections.emptySet();
        }
        // Each key is encoded with no default system passed.
        List<String> keyStrings = keys.stream().map(k -> RAttributeKey.marshalAttributeKeyToString(k, null)).collect(Collectors.toList());
        attributes.setAttributeKeys(keyStrings);
        if (lookaheads == null) {
            lookaheads = new HashMap<>();
        }
        attributes.setLookaheads(lookaheads);
    }

    /**
     * Builds the expand attributes from attribute key strings, resolved against the given default system.
     */
    public ExpandAttributes(Collection<String> keyStrings, String defaultSystemValue) {
        this.attributes = new RExpandAttributes();
        for (String keyString : keyStrings) {
            AttributeKey key = RAttributeKey.unmarshalRAttributeKey(keyString, defaultSystemValue);
            this.attributes.addExpandAttribute(key);
        }
        // the lookaheads are NOT loaded here
    }


    public RExpandAttributes marshal() {
        return attributes;
    }

    public List<AttributeKey> getAttributeKeys() {
        // Keys are decoded afresh on each call and returned as an unmodifiable list, so callers
        // cannot change the stored keys through it.
        return attributes.getAttributeKeys().stream().map(RAttributeKey::unmarshalAttributeKey).collect(Collectors.toUnmodifiableList());
    }

    public Map<String, List<String>> getRawLookaheads() {
        return attributes.getLookaheads();
    }

    public Map<EntityType, List<String>> getLookaheads() {
        Map<EntityType, List<String>> result = new HashMap<>();
        for (String key : attributes.getLookaheads().keySet()) {
            // Type strings are parsed without a default system. If two strings parse to the same
            // EntityType, computeIfAbsent merges their relation lists into one entry.
            EntityType type = REntityType.fromStringRepresentation(key, null);
            result.computeIfAbsent(type, it -> new ArrayList<>()).addAll(attributes.getLookaheads().get(key));
        }
        return result;
    }

    public void setLookaheads(Map<String, List<String>> lookaheads) {
        this.attributes.setLookaheads(lookaheads);
    }


}
