/*
 * Stores one entity type's settings in a serializable string-keyed map. Lookahead relations are
 * kept as a String[] under "LookaheadRelations"; expand and visible attributes are ArrayLists
 * under "ExpandAttributes" and "VisibleAttributes"; static relations are an ArrayList under
 * "StaticRelations". The add methods skip duplicates. Most copy the stored value and put a new one
 * back, while addStaticRelations changes the stored list in place.
 */
package com.valrotra.client.webservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeConfigurationEntry implements Serializable {
    private final static Logger log = LoggerFactory.getLogger(TypeConfigurationEntry.class);
    private static final long serialVersionUID = 2992794994762021460L;
    /**
     * The value type for each key is fixed by the methods below, and the getters cast without
     * checks, so anything passed to setConfig must keep those types.
     */
    private Map<String, Serializable> config = new HashMap<String, Serializable>();

    public void setLookaheadRelations(final String[] lookaheadRelation) {
        this.config.put("LookaheadRelations", lookaheadRelation);
    }

    public String[] getLookaheadRelations() {
        return (String[]) this.config.get("LookaheadRelations");
    }

    /**
     * Raw value access used by SessionConfiguration's key lookup.
     */
    Object get(final String key) {
        return this.config.get(key);
    }

    private Object put(final String key, final Serializable value) {
        return this.config.put(key, value);
    }

    public boolean containsKey(final String key) {
        return this.config.containsKey(key);
    }

    /**
     * Returns the live map, not a copy.
     */
    @Deprecated
    public Map<String, Serializable> getConfig() {
        return this.config;
    }

    @Deprecated
    public void setConfig(final Map<String, Serializable> config) {
        this.config = config;
    }

    /**
     * The array is rebuilt on each call. E.g. ["a"] plus "b" gives ["a","b"]; adding "a" again
     * leaves ["a","b"] but still stores a new array.
     */
    public void addLookaheadRelation(final String relation) {
        if (this.getLookaheadRelations() == null) {
            this.setLookaheadRelations(new String[]{relation});

        } else {
            List<String> relations = new ArrayList<String>(
                    Arrays.asList(this.getLookaheadRelations()));
            if (!relations.contains(relation)) {
                relations.add(relation);
            }
            this.setLookaheadRelations(relations.toArray(new String[]{}));
        }
    }

    /**
     * Starts from getExpandAttributes, which is empty when nothing is stored, adds the name if
     * missing, and stores a fresh ArrayList through setExpandAttributes.
     */
    public void addExpandAttribute(final String name) {
        List<String> keys = new ArrayList<>(this.getExpandAttributes());

        if (!keys.contains(name)) {
            keys.add(name);
        }

        this.setExpandAttributes(keys.toArray(new String[]{}));
    }

    public void addVisibleAttribute(final String name) {
        ArrayList<String> newList = new ArrayList<>(this.getVisibleAttributes());
        if (!newList.contains(name)) {
            newList.add(name);
        }

        this.config.put("VisibleAttributes", newList);
    }

    /**
     * The read-only view wraps the list stored at call time; add calls store a new list, so an
     * earlier view does not see them. When nothing is stored, a new modifiable empty list is
     * returned.
     */
    public List<String> getExpandAttributes() {
        if (this.config.containsKey("ExpandAttributes")) {
            return Collections.unmodifiableList((List<String>) this.config.get("ExpandAttributes"));
        } else {
            return new ArrayList<>();
        }
    }

    private void setExpandAttributes(final String[] attributeKeys) {
        this.config.put("ExpandAttributes", new ArrayList<String>(Arrays.asList(attributeKeys)));
    }

    public List<String> getVisibleAttributes() {
        if (this.config.containsKey("VisibleAttributes")) {
            return Collections.unmodifiableList((List<String>) this.config.get("VisibleAttributes"));
        }
        return new ArrayList<String>();
    }

    @Override
    public String toString() {
        return "<type-configuration-entry>" + this.constructConfigString()
                + "</type-configuration-entry>";
    }

    /**
     * Writes each entry as key->value followed by a comma, shows null as "null" and arrays as
     * lists, e.g. "{LookaheadRelations->[r],}". Key order follows the HashMap.
     */
    private String constructConfigString() {
        StringBuilder s = new StringBuilder("{");

        for (String o : config.keySet()) {
            Serializable value = this.config.get(o);

            if (value == null) {
                value = "null";
            }

            if (value.getClass().isArray()) {
                //noinspection unchecked
                value = (Serializable) java.util.Arrays.asList((Object[]) value);
            }

            s.append(o).append("->").append(value).append(",");
        }

        s.append("}");
        return s.toString();
    }

    /**
     * Unlike the other add methods, this appends to the stored list in place, creating and storing
     * the list on first use.
     */
    public void addStaticRelations(final String relation) {
        List<String> list;
        if (this.containsKey("StaticRelations")) {
            list = (List<String>) this.get("StaticRelations");
        } else {
            list = new ArrayList<>();
            this.put("StaticRelations", (Serializable) list);
        }
        if (!list.contains(relation)) {
            list.add(relation);
        }
    }
}
