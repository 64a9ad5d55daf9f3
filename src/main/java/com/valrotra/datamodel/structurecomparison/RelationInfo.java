/*
 * Immutable pair of role and relation names, used as an element of ExpansionInfo. equals and
 * hashCode call methods on both fields directly, so both must be non-null.
 */
package com.valrotra.datamodel.structurecomparison;

import java.io.Serializable;

public class RelationInfo implements Serializable {

	private static final long serialVersionUID = -2214889316706416013L;

	private final String role;
	private final String relation;

	public RelationInfo(String role, String relation) {
		this.role = role;
		this.relation = relation;
	}

	public String getRole() { return role; }
	public String getRelation() { return relation; }

	public String toString() {
		// Prints the relation before the role, unlike the constructor, which takes the role first.
		return "[relation=" + relation +", role=" + role +"]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RelationInfo that = (RelationInfo) o;

		if (!role.equals(that.role)) return false;
		return relation.equals(that.relation);
	}

	@Override
	public int hashCode() {
		int result = role.hashCode();
		result = 31 * result + relation.hashCode();
		return result;
	}
}
