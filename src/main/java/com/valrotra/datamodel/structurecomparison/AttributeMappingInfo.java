/*
 * Immutable value that maps a source attribute key to a target key, with an optional mapping class
 * name. Equality and hash cover all three fields, and only the class name may be null.
 */
package com.valrotra.datamodel.structurecomparison;

import com.valrotra.datamodel.AttributeKey;

import java.io.Serializable;
import java.util.Objects;

public class AttributeMappingInfo implements Serializable {

    private static final long serialVersionUID = 4569287576467972850L;

    private final AttributeKey sourceKey;
    private final AttributeKey targetKey;
    private final String mappingClassName;

    public AttributeMappingInfo(AttributeKey sourceKey, AttributeKey targetKey, String mappingClassName) {
        this.sourceKey = sourceKey;
        this.targetKey = targetKey;
        this.mappingClassName = mappingClassName;
    }

    public AttributeKey getSourceKey() {
        return sourceKey;
    }

    public AttributeKey getTargetKey() {
        return targetKey;
    }

    public String getMappingClassName() {
        return mappingClassName;
    }


    public String toString() {
        // For example, source S, class M and target T give "[S ==> M ==> T]"; without a class, the
        // result is "[S ==> T]".
        return "[" + sourceKey + " ==> " + (mappingClassName != null ? mappingClassName + " ==> " : "" ) + targetKey + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttributeMappingInfo that = (AttributeMappingInfo) o;

        if (!sourceKey.equals(that.sourceKey)) return false;
        if (!targetKey.equals(that.targetKey)) return false;
        return Objects.equals(mappingClassName, that.mappingClassName);
    }

    @Override
    public int hashCode() {
        // Combines the field hashes with multiplier 31 in the same field order as equals, and a
        // null class name adds 0, so equal objects get equal hashes.
        int result = sourceKey.hashCode();
        result = 31 * result + targetKey.hashCode();
        result = 31 * result + (mappingClassName != null ? mappingClassName.hashCode() : 0);
        return result;
    }
}
