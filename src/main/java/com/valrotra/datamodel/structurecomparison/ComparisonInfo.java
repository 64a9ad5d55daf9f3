/*
 * Wraps an array of AttributeComparisonInfo that names the attributes a comparison uses. The
 * deprecated constructor builds that array from separate relation and entity key arrays, and the
 * deprecated getters split it back by the relationAttribute flag. The array is compared and hashed
 * by content, in order.
 */
package com.valrotra.datamodel.structurecomparison;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ComparisonInfo implements Serializable {

    private static final long serialVersionUID = -6626461522091156485L;

    private final AttributeComparisonInfo[] infos;

    /**
     * @deprecated latest version knows detail info of attribute comparison
     */
    @Deprecated
    public ComparisonInfo(AttributeKey[] relationKeys, AttributeKey[] entityKeys) {
        // Null arrays count as zero. For example, two relation keys and null entity keys give
        // capacity 2, filled with two relation infos that have no comparator and comparatorOnly
        // false.
        ArrayList<AttributeComparisonInfo> infos = new ArrayList<>((relationKeys == null ? 0 : relationKeys.length) + (entityKeys==null?0:entityKeys.length));
        if (relationKeys != null) {
            for (AttributeKey key : relationKeys) {
                infos.add(new AttributeComparisonInfo(key, true, null,Boolean.FALSE));
            }
        }
        if (entityKeys != null) {
            for (AttributeKey key : entityKeys) {
                infos.add(new AttributeComparisonInfo(key, false, null,Boolean.FALSE));
            }
        }

        this.infos = infos.toArray(new AttributeComparisonInfo[0]);
    }

    public ComparisonInfo(AttributeComparisonInfo[] infos) {
        // The given array is kept as is, so later changes made by the caller show through in the
        // getters, equals and hashCode.
        this.infos = infos;
    }

    /**
     * @deprecated latest version knows detail info of attribute comparison
     */
    @Deprecated
    public AttributeKey[] getRelationKeys() {
        // Keeps only the infos flagged as relation attributes, in their array order; getEntityKeys
        // takes the rest.
        ArrayList<AttributeKey> keys = new ArrayList<>(infos.length);
        for (AttributeComparisonInfo info : infos) {
            if (info.isRelationAttribute()) {
                keys.add(info.getKey());
            }
        }

        return keys.toArray(new AttributeKey[0]);
    }

    /**
     * @deprecated latest version knows detail info of attribute comparison
     */
    @Deprecated
    public AttributeKey[] getEntityKeys() {
        ArrayList<AttributeKey> keys = new ArrayList<>(infos.length);
        for (AttributeComparisonInfo info : infos) {
            if (!info.isRelationAttribute()) {
                keys.add(info.getKey());
            }
        }

        return keys.toArray(new AttributeKey[0]);
    }

    public AttributeComparisonInfo[] getAttributeComparisonInfos() {
        return infos;
    }


    public String toString() {
        // Lists only the keys, grouped by side; comparator class names and the comparatorOnly flag
        // do not appear.
        return "[@Relation: " + StringUtils.getReadableList(getRelationKeys(), ", ") + " | @Entity: " + StringUtils.getReadableList(getEntityKeys(), ", ") + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComparisonInfo that = (ComparisonInfo) o;

        // Element-wise comparison through AttributeComparisonInfo.equals, so the same infos in a
        // different order are unequal.
        return Arrays.equals(infos, that.infos);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(infos);
    }
}
