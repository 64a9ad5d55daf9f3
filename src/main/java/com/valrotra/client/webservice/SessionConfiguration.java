/*
 * Holds per-entity-type client settings for a session, mapping each type to a
 * TypeConfigurationEntry of lookahead relations, expand and visible attributes and static
 * relations. The add methods write into the entry for the given type and create it on demand.
 * getTypeConfiguration looks a key up on the type, then on each type from the meta model's parent
 * list, and caches the entry it resolved to per (type, key) in a transient map.
 * buildExpandAttributes flattens the entries into an ExpandAttributes request for a chosen set of
 * types.
 */
package com.valrotra.client.webservice;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.restful.RExpandAttributes;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class SessionConfiguration implements Serializable {
    private static final long serialVersionUID = 1340637807348753578L;
    /**
     * Synchronized map; iterating its values needs its lock, as getExpandAttributes and
     * getVisibleAttributes take.
     */
    private final Map<EntityType, TypeConfigurationEntry> typeEntries = Collections.synchronizedMap(new HashMap<>());
    /**
     * Transient, so it is null after deserialization; getTypeEntryCache recreates it on first use.
     */
    private transient Map<TypeEntryCacheKey, TypeConfigurationEntry> typeEntriesCache = Collections.synchronizedMap(new HashMap<>());

    public SessionConfiguration() {
    }

    /**
     * Also swaps in a fresh cache, so entries cached before the reset are no longer returned.
     */
    public void reset() {
        this.typeEntries.clear();
        typeEntriesCache = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Never null; an empty array when neither the type nor its parents have lookahead relations.
     */
    public String[] getLookaheadRelations(final MetaModel model, final EntityType type) {
        String[] result = (String[]) this.getTypeConfiguration(model, type, "LookaheadRelations");
        if (result == null) {
            return new String[]{};
        }
        return result;
    }

    /**
     * Returns the value from the type's own entry, otherwise from the first parent, in
     * getAllParentNames order, whose entry has the key, otherwise null. The cache holds the entry
     * object, not the value, so later changes to that entry are seen.
     */
    public Object getTypeConfiguration(final MetaModel model, final EntityType type, final String key) {

        TypeEntryCacheKey cacheKey = new TypeEntryCacheKey(type, key);

        TypeConfigurationEntry cached = getTypeEntryCache().get(cacheKey);
        // A cached entry is only used when it holds the key; otherwise the full lookup runs again.
        if (cached != null && cached.containsKey(key)) {
            return cached.get(key);
        }

        if (this.hasEntry(type, key)) {
            getTypeEntryCache().put(cacheKey, this.getTypeEntry(type));
            return this.getTypeEntry(type).get(key);
        }

        List<String> parentNames = model.getAllParentNames(type.getType());
        for (String parentName : parentNames) {
            EntityType parent = EntityType.getInstance(type.getSystem(), parentName);
            if (this.hasEntry(parent, key)) {
                getTypeEntryCache().put(cacheKey, this.getTypeEntry(parent));
                return this.getTypeEntry(parent).get(key);
            }
        }

        // On a miss, the type's own entry is created if absent and cached; because it lacks the
        // key, the next call repeats the parent search.
        getTypeEntryCache().put(cacheKey, this.getTypeEntry(type));

        return null;
    }

    private Map<TypeEntryCacheKey, TypeConfigurationEntry> getTypeEntryCache() {
        if (typeEntriesCache == null) {
            typeEntriesCache = Collections.synchronizedMap(new HashMap<>());
        }
        return typeEntriesCache;
    }


    /**
     * Checks the map first so that a test for a key does not create an empty entry.
     */
    private boolean hasEntry(final EntityType type, final String key) {

        if (!this.typeEntries.containsKey(type)) {
            return false;
        }
        TypeConfigurationEntry entry = this.getTypeEntry(type);
        return entry.containsKey(key);
    }

    /**
     * Creates and stores an empty entry when absent, so callers always get a live entry they can
     * modify.
     */
    private TypeConfigurationEntry getTypeEntry(final EntityType type) {
        TypeConfigurationEntry result = this.typeEntries
                .get(type);
        if (result == null) {
            result = new TypeConfigurationEntry();
            this.typeEntries.put(type, result);
        }
        return result;
    }

    public void addLookaheadRelation(final EntityType lookaheadType, final String relation) {
        this.getTypeEntry(lookaheadType).addLookaheadRelation(relation);
    }

    /**
     * For a relation attribute key, the name of its relation attribute part is stored rather than
     * the key's own name.
     */
    public void addExpandAttributes(final EntityType type, final AttributeKey name) {
        if (name.isRelationAttribute()) {
            this.getTypeEntry(type).addExpandAttribute(name.getRelationAttribute().getName());
        } else {
            this.getTypeEntry(type).addExpandAttribute(name.getName());
        }
    }

    public void addVisibleAttribute(final EntityType type, final AttributeKey name) {
        if (name.isRelationAttribute()) {
            this.getTypeEntry(type).addVisibleAttribute(name.getRelationAttribute().getName());
        } else {
            this.getTypeEntry(type).addVisibleAttribute(name.getName());
        }
    }

    /**
     * With returnAllConfiguredAttributes, returns the union over every configured type, and model
     * and type are not used. Otherwise returns the union over the types named by
     * getAllParentNames, creating empty entries for them. Returns null rather than an empty array
     * when nothing is found; order follows a HashSet.
     */
    public String[] getExpandAttributes(final MetaModel model, final EntityType type, final boolean returnAllConfiguredAttributes) {
        Set<String> attributes = new HashSet<>();

        if (returnAllConfiguredAttributes) {
            synchronized (this.typeEntries) {
                Collection<TypeConfigurationEntry> values = this.typeEntries.values();
                for (TypeConfigurationEntry typeConfigurationEntry : values) {
                    attributes.addAll(typeConfigurationEntry.getExpandAttributes());
                }
            }
        } else {
            List<String> parentNames = model.getAllParentNames(type.getType());
            for (String parentName : parentNames) {

                EntityType parent = EntityType.getInstance(type.getSystem(), parentName);

                List<String> expandAttributes = this.getTypeEntry(parent).getExpandAttributes();
                attributes.addAll(expandAttributes);
            }
        }

        if (attributes.isEmpty()) {
            return null;
        }

        return attributes.toArray(new String[]{});
    }

    /**
     * Same shape as getExpandAttributes, but collects visible attributes.
     */
    public String[] getVisibleAttributes(final MetaModel model, final EntityType type, final boolean returnAllConfiguredAttributes) {
        Set<String> attributes = new HashSet<>();
        if (returnAllConfiguredAttributes) {
            synchronized (this.typeEntries) {
                Collection<TypeConfigurationEntry> values = this.typeEntries.values();
                for (TypeConfigurationEntry typeConfigurationEntry : values) {
                    attributes.addAll(typeConfigurationEntry.getVisibleAttributes());
                }
            }
        } else {
            List<String> parentNames = model.getAllParentNames(type.getType());

            for (String parentName : parentNames) {
                EntityType parent = EntityType.getInstance(type.getSystem(), parentName);
                List<String> visibleAttributes = this.getTypeEntry(parent).getVisibleAttributes();
                attributes.addAll(visibleAttributes);
            }
        }
        if (attributes.isEmpty()) {
            return null;
        }
        return attributes.toArray(new String[]{});
    }

    /**
     * Shallow copy: the map is new but its entries are the live ones.
     */
    public Map<EntityType, TypeConfigurationEntry> getTypeEntries() {
        return new HashMap<EntityType, TypeConfigurationEntry>(
                this.typeEntries);
    }

    /**
     * Copies into the existing synchronized map rather than replacing it; the lookup cache is left
     * as it is.
     */
    public void setTypeEntries(final Map<EntityType, TypeConfigurationEntry> typeEntries) {
        this.typeEntries.clear();
        this.typeEntries.putAll(new HashMap<>(typeEntries));
    }

    @Override
    public String toString() {
        return "<session-configuration>" + this.typeEntries
                + "</session-configuration>";
    }

    /**
     * Resolves "StaticRelations" through the parent lookup, so a relation made static on a parent
     * type also counts for its subtypes.
     */
    public boolean isStaticRelation(final MetaModel metaModel, final EntityType type, final String relation) {
        if (this.getTypeConfiguration(metaModel, type, "StaticRelations") == null) {
            return false;
        }
        return ((List<String>) this.getTypeConfiguration(metaModel, type, "StaticRelations")).contains(relation);
    }

    public void addStaticRelation(final EntityType type, final String relation) {
        this.getTypeEntry(type).addStaticRelations(relation);
    }

    /**
     * Marks each static relation found for the entity's type, or for its nearest parent that has
     * some, as available with the value 1.
     */
    public void setStaticLookaheads(final Entity entity, final MetaModel model) {
        List<String> staticRelations = (List<String>) this.getTypeConfiguration(model, entity.getType(), "StaticRelations");
        if (staticRelations == null) {
            return;
        }
        for (String staticRelation : staticRelations) {
            entity.setAvailableRelation(staticRelation, 1);
        }

    }

    /**
     * Cache key that is equal only when both the type and the configuration key are equal.
     */
    static class TypeEntryCacheKey {

        final EntityType type;
        final String key;
        /**
         * -1 means not yet computed; a hash that really equals -1 is simply recomputed on each
         * call.
         */
        int hashCache = -1;

        TypeEntryCacheKey(final EntityType type, final String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TypeEntryCacheKey that = (TypeEntryCacheKey) o;

            if (!Objects.equals(key, that.key)) {
                return false;
            }
            return Objects.equals(type, that.type);

        }

        @Override
        public int hashCode() {
            if (hashCache != -1) {
                return hashCache;
            }
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (key != null ? key.hashCode() : 0);
            hashCache = result;
            return result;
        }
    }

    public boolean isEmpty() {
        return this.typeEntries.isEmpty();
    }

    /**
     * For each configured type the filter accepts (a null filter accepts all), adds its lookahead
     * relations, and adds both its expand and visible attribute names as expand attributes keyed
     * in the type's system.
     */
    public ExpandAttributes buildExpandAttributes(Predicate<EntityType> acceptFilter) {
        RExpandAttributes result = new RExpandAttributes();
        for (EntityType entityType : this.typeEntries.keySet()) {

            if(acceptFilter != null && !acceptFilter.test(entityType)) {
                continue;
            }

            TypeConfigurationEntry entry = this.typeEntries.get(entityType);
            String[] lookaheadRelations = (String[]) entry.get("LookaheadRelations");
            if (lookaheadRelations != null) {
                for (String lookaheadRelation : lookaheadRelations) {
                    result.addLookahead(entityType, lookaheadRelation);
                }
            }

            for (Object o : entry.getExpandAttributes()) {
                String value = (String) o;
                result.addExpandAttribute(AttributeKey.getInstance(value, entityType.getSystem()));
            }
            for (String s : entry.getVisibleAttributes()) {
                result.addExpandAttribute(AttributeKey.getInstance(s, entityType.getSystem()));
            }
        }
        return new ExpandAttributes(result);
    }

    public ExpandAttributes buildExpandAttributesForSystem(String system) {
        // Keeps only types whose system equals the given name.
        return buildExpandAttributes(it->it.getSystem().equals(system));
    }

    public ExpandAttributes buildExpandAttributesForTypes(Collection<EntityType> types) {
        // Keeps only types that the given collection contains.
        return buildExpandAttributes(types::contains);
    }
}
