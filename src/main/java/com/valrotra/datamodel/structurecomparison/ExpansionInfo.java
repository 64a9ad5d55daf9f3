/*
 * Holds an array of RelationInfo relation and role pairs, stored without copying. toString renders
 * each pair as relation/role, and equality compares array contents in order.
 */
package com.valrotra.datamodel.structurecomparison;

import com.valrotra.tools.StringUtils;

import java.io.Serializable;
import java.util.Arrays;

public class ExpansionInfo implements Serializable {

	private static final long serialVersionUID = 107721368661634090L;

	private final RelationInfo[] relationInfos;


	public ExpansionInfo(RelationInfo[] relationInfos) {
		this.relationInfos = relationInfos;
	}

	public RelationInfo[] getRelationInfos() { return this.relationInfos; }

	public String toString() {
		// For example, a single pair with relation R and role X renders as "[R/X]".
		return "[" + StringUtils.getReadableList(relationInfos, ", ", o -> (o.getRelation() + "/" + o.getRole())) + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ExpansionInfo that = (ExpansionInfo) o;

		return Arrays.equals(relationInfos, that.relationInfos);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(relationInfos);
	}
}
