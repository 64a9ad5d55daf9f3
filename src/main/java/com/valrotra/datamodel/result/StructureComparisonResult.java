/*
 * Result subclass whose REST v2 value is a StructureComparisonData, written under the JSON
 * property "result". Static helpers store a StructureComparisonInfo as an attribute under
 * INFO_KEY, and read it back. The relation entity is preferred; when none is given, the node
 * entity is used.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.structurecomparison.StructureComparisonData;

/**
 * as the structure comparison returns custom data, we want to create a special Result adaptor for this.
 */
public class StructureComparisonResult extends Result {

	private static final long serialVersionUID = -4095477309947687998L;
	
	/**
	 * The key's first part is the simple name "StructureComparisonInfo", and its second part is
	 * "CORE".
	 */
	public static final AttributeKey INFO_KEY = AttributeKey.getInstance(StructureComparisonInfo.class.getSimpleName(),"CORE");
	
	@JsonProperty("result")
	private StructureComparisonData value;
	
	/**
	 * JSON deserialization constructor
	 */
	public StructureComparisonResult() {
		super();
	}

	public StructureComparisonResult(StructureComparisonData value) {
		super();
		this.value = value;
	}

	public StructureComparisonData getValue() {
		return value;
	}
	
	public void setValue(StructureComparisonData value) {
		this.value = value;
	}

	/**
	 * Passes the relation entity and the right node to the two-entity lookup below.
	 */
	public static StructureComparisonInfo getInfo(final Relation relation) {
		return getInfo(relation.getRelation(), relation.getRightNode());
	}
	
	/**
	 * get the structure comparison result (if present) for a relation at hand.
	 */
	public static StructureComparisonInfo getInfo(final Entity relation,final Entity entity) {
		if (relation != null && relation.hasAttribute(INFO_KEY)) {
			return relation.getAttribute(INFO_KEY).getStructureComparisonInfo();
		}
		if (entity != null && entity.hasAttribute(INFO_KEY)) {
			return entity.getAttribute(INFO_KEY).getStructureComparisonInfo();
		}
		return null;
	};

	public static void setInfo(Entity relation,Entity entity,StructureComparisonInfo info) {
		// When relation is null, entity must be non-null, or addAttribute throws
		// NullPointerException.
		if (relation != null) {
			relation.addAttribute(new Attribute(INFO_KEY,info));
		} else {
			entity.addAttribute(new Attribute(INFO_KEY,info));
		}
	}
	
	@JsonIgnore
	@Override
	public Object getJsonValue() {
		return value;
	}

	@JsonIgnore
	@Override
	public Class getV2Type() {
		return StructureComparisonData.class;
	}

}
