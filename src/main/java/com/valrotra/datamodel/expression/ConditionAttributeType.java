/*
 * Names the kind of attribute a condition reads, taken from its config element name. get returns
 * shared constants for the four known names and a fresh instance for any other name.
 */
package com.valrotra.datamodel.expression;

public class ConditionAttributeType {
	private final String name;
	public static final ConditionAttributeType ATTRIBUTE = new ConditionAttributeType("attribute");
	public static final ConditionAttributeType RELATION_ATTRIBUTE = new ConditionAttributeType(AttributeExpression.RELATIONATTRIBUTE_ELEMENT);
	public static final ConditionAttributeType DESTINATION_ATTRIBUTE = new ConditionAttributeType(AttributeExpression.DESTINATIONATTRIBUTE_ELEMENT);
	public static final ConditionAttributeType CUSTOMDIALOG_ATTRIBUTE = new ConditionAttributeType(AttributeExpression.CUSTOMDIALOGATTRIBUTE_ELEMENT);

	public static ConditionAttributeType get(String type) {
		if(type.equals(ATTRIBUTE.name)) return ATTRIBUTE;
		if(type.equals(RELATION_ATTRIBUTE.name)) return RELATION_ATTRIBUTE;
		if(type.equals(DESTINATION_ATTRIBUTE.name)) return DESTINATION_ATTRIBUTE;
		if(type.equals(CUSTOMDIALOG_ATTRIBUTE.name)) return CUSTOMDIALOG_ATTRIBUTE;
		// Unknown names get a new object per call; equals is not overridden here, so two such
		// results compare unequal.
		return new ConditionAttributeType(type);
	}


	private ConditionAttributeType(String name) {
		this.name = name;
	}
	

	@Override
	public String toString() {
		return name;
	}


}
