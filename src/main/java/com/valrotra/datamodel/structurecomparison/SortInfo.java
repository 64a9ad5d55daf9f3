/*
 * Holds an array of AttributeComparisonInfo, kept in the given order and returned without copying.
 * Two instances are equal when their arrays hold equal elements in the same order, and hashCode
 * agrees through Arrays.hashCode.
 */
package com.valrotra.datamodel.structurecomparison;

import java.io.Serializable;
import java.util.Arrays;

public class SortInfo implements Serializable {

    private static final long serialVersionUID = -4828156653643571547L;

    private final AttributeComparisonInfo[] attributeComparisonInfos;

    public SortInfo(AttributeComparisonInfo[] attributeComparisonInfos) {
        this.attributeComparisonInfos = attributeComparisonInfos;
    }

    public AttributeComparisonInfo[] getAttributeComparisonInfos() {
        return this.attributeComparisonInfos;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SortInfo sortInfo = (SortInfo) o;

        // Two instances with null arrays are equal, and Arrays.hashCode gives 0 for a null array.
        return Arrays.equals(attributeComparisonInfos, sortInfo.attributeComparisonInfos);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(attributeComparisonInfos);
    }
}
