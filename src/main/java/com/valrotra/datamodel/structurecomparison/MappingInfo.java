/*
 * Wraps an array of AttributeMappingInfo, stored and returned without copying. toString lists each
 * mapping through its own toString, and equality and hash compare array contents in order.
 */
package com.valrotra.datamodel.structurecomparison;

import com.valrotra.tools.StringUtils;

import java.io.Serializable;
import java.util.Arrays;

public class MappingInfo implements Serializable {

    private static final long serialVersionUID = -6733488375071257266L;

    private final AttributeMappingInfo[] attributeMappingInfos;

    public MappingInfo(AttributeMappingInfo[] attributeMappingInfos) {
        this.attributeMappingInfos = attributeMappingInfos;
    }

    public AttributeMappingInfo[] getAttributeMappingInfos() {
        return this.attributeMappingInfos;
    }

    public String toString() {
        return "[" + StringUtils.getReadableList(attributeMappingInfos, ", ") +  "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MappingInfo that = (MappingInfo) o;

        // Arrays.equals treats two null arrays as equal and compares elements with
        // AttributeMappingInfo.equals.
        return Arrays.equals(attributeMappingInfos, that.attributeMappingInfos);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(attributeMappingInfos);
    }
}
