/*
 * Holds the outcome of comparing one relation pair: a StructureComparisonDetail, the left and
 * right relations stored in their RRelation form, and optional lists of changed entity attribute
 * keys and relation attribute keys. The relations are marshalled once in the constructor and
 * unmarshalled on every getter call, so getLeft and getRight build a new Relation each time. The
 * change lists are created on the first add, and until then the getters return a shared empty
 * list.
 */
package com.valrotra.datamodel.result;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.restful.RRelation;
import com.valrotra.tools.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StructureComparisonInfo implements Serializable {

	private static final long serialVersionUID = 7331810842087187929L;
	
	// type tag written along with the serialized form
	String _t = StructureComparisonInfo.class.getSimpleName();
	
	/**
	 * Read-only and shared by all instances: adding to a list returned by a getter before any add
	 * call throws UnsupportedOperationException.
	 */
	private static final List<AttributeKey> NO_CHANGED_KEYS = Collections.unmodifiableList(new ArrayList<AttributeKey>(0));
	
	private final StructureComparisonDetail detail;
	private List<AttributeKey> changedAttributes;
	private List<AttributeKey> changedRelationAttributes;
	
	private final RRelation left;
	private final RRelation right;

	public StructureComparisonInfo(StructureComparisonDetail detail) {
		// Neither side relation is known here, so both stay null and getLeft and getRight return
		// null.
		this(detail,null,null);
	}
	
	public StructureComparisonInfo(StructureComparisonDetail detail,
			Relation left, Relation right) {
		super();
		this.detail = detail;
		this.left = left==null ? null : RRelation.marshalRelation(left);
		this.right = right==null ? null : RRelation.marshalRelation(right);
	}

	public StructureComparisonDetail getDetail() {
		return detail;
	}

	public Relation getLeft() {
		return left==null ? null : left.unmarshal();
	}
	
	public Relation getRight() {
		return right==null ? null :right.unmarshal();
	}
	
	public void addChangedAttribute(AttributeKey key) {
		if (changedAttributes == null) {
			changedAttributes = new LinkedList<>();
		}
		changedAttributes.add(key);
	}
	
	public void addChangedRelationAttribute(AttributeKey key) {
		if (changedRelationAttributes == null) {
			changedRelationAttributes = new LinkedList<>();
		}
		changedRelationAttributes.add(key);
	}
	
	public List<AttributeKey> getChangedAttributes() {
		return changedAttributes==null? NO_CHANGED_KEYS : changedAttributes;
	}
	
	public List<AttributeKey> getChangedRelationAttributes() {
		return changedRelationAttributes==null ? NO_CHANGED_KEYS : changedRelationAttributes;
	}
	
	@Override
	public String toString() {
		// A section appears only when its list has been created. For example, CHANGED with
		// relation key r and entity key e gives "[CHANGED ::: @Relation: r ::: @Entity: e]", and a
		// list that was never created gives no section at all.
		return "[" + detail + (changedRelationAttributes==null ? "" : " ::: @Relation: " + StringUtils.getReadableList(changedRelationAttributes, ",")) + (changedAttributes==null ? "" : " ::: @Entity: " + StringUtils.getReadableList(changedAttributes, ",")) + "]";
	}
	
}
