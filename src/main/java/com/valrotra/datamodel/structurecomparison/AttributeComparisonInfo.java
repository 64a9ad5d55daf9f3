/*
 * Describes one attribute that takes part in a structure comparison: its key, whether it sits on
 * the relation entity or on the node entity, an optional comparator class name, and a
 * comparatorOnly flag. getAttribute uses the flag to pick an entity from a Relation and reads the
 * key from it. Equality and hash cover all four fields, so instances can serve as map keys and as
 * elements in the array equality of the holder classes.
 */
package com.valrotra.datamodel.structurecomparison;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;

import java.io.Serializable;
import java.util.Objects;

public class AttributeComparisonInfo implements Serializable {

    private static final long serialVersionUID = -1174901516758504810L;

    private final AttributeKey key;
    /**
     * These Boolean wrappers are unboxed in getAttribute, toString, equals and hashCode, so a null
     * value throws NullPointerException there; only comparatorClassName may be null.
     */
    private final Boolean relationAttribute;
    private final String comparatorClassName;
    private final Boolean comparatorOnly;

    public AttributeComparisonInfo(AttributeKey key, Boolean relationAttribute, String comparisonClassName, Boolean comparatorOnly) {
        this.key = key;
        this.comparatorClassName = comparisonClassName;
        this.relationAttribute = relationAttribute;
        this.comparatorOnly = comparatorOnly;
    }

    public AttributeKey getKey() {
        return key;
    }

    public String getComparatorClassName() {
        return this.comparatorClassName;
    }

    public Boolean isRelationAttribute() {
        return this.relationAttribute;
    }

    public Boolean isComparatorOnly() {
        return this.comparatorOnly;
    }

    public Attribute getAttribute(Relation r) {
        // true selects the relation entity, false the right node; if that entity is null, the
        // result is null rather than an exception.
        Entity e = relationAttribute ? r.getRelation() : r.getRightNode();
        return e == null ? null : e.getAttribute(key);
    }

    public String toString() {
        if (this.comparatorOnly) {
            // For example, key K on a relation with comparator C and comparatorOnly set gives
            // "[K@Relation|C, comparator only]"; without a comparator, the "|C" part is left out.
            return "[" + this.key + "@" + (this.relationAttribute ? "Relation" : "Entity") + (this.comparatorClassName == null ? "" : "|" + this.comparatorClassName) + ", comparator only]";
        }
        return "[" + this.key + "@" + (this.relationAttribute ? "Relation" : "Entity") + (this.comparatorClassName == null ? "" : "|" + this.comparatorClassName) + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttributeComparisonInfo that = (AttributeComparisonInfo) o;

        if (!key.equals(that.key)) return false;
        if (!relationAttribute.equals(that.relationAttribute)) return false;
        // Only the comparator name is compared null-safely; the other three fields are
        // dereferenced directly.
        if (!Objects.equals(comparatorClassName, that.comparatorClassName))
            return false;
        return comparatorOnly.equals(that.comparatorOnly);
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + relationAttribute.hashCode();
        result = 31 * result + (comparatorClassName != null ? comparatorClassName.hashCode() : 0);
        result = 31 * result + comparatorOnly.hashCode();
        return result;
    }
}
