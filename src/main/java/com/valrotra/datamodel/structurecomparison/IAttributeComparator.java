/*
 * Contract that compares two relations with respect to the attribute an AttributeComparisonInfo
 * describes, returning an int.
 */
package com.valrotra.datamodel.structurecomparison;

import com.valrotra.datamodel.Relation;

public interface IAttributeComparator {
    int compare(AttributeComparisonInfo info, Relation r1, Relation r2);
}
