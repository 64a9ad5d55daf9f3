/*
 * Logical AND over child attribute expressions built from a config node's children. Evaluation
 * stops at the first child that fails and takes its failure text, or the node's failuremessage if
 * one was configured. With no children it evaluates to true, which is what the shared TRUE
 * instance relies on. createNode and toString walk the same child list, so config round-trips keep
 * child order.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.util.ArrayList;
import java.util.List;

public class AndExpression extends AttributeExpression {
    /**
     * Shared empty AND used as the default when no condition is configured; it always evaluates
     * true.
     */
    public static final AttributeExpression TRUE = new AndExpression();
    public static final AttributeExpression FALSE = new FalseExpression();

    private List<AttributeExpression> expressions = new ArrayList<AttributeExpression>();
    
    /* (non-Javadoc)
	 * @see com.valrotra.datamodel.expression.AttributeExpression#evaluate(com.valrotra.datamodel.expression.IConditionAttributeProvider)
	 */
	@Override
	public boolean evaluate(IConditionAttributeProvider attributeProvider) {
		// Clears text from an earlier evaluation so a success leaves no stale message.
		setFailedText("");
		for (AttributeExpression attributeExpression : expressions) {
			if ( ! attributeExpression.evaluate(attributeProvider)) {
				if (customMessage != null) {
					setFailedText(customMessage);
				} else {
					setFailedText(attributeExpression.getFailedText());
				}
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void construct(CfgNode node) {
		// Replaces any earlier children; requiredtype children are dropped by buildExpression.
		expressions = buildExpression(node);
		if (node.hasAttribute("failuremessage")) customMessage = node.getAttribute("failuremessage");	
	}
	
	@Override
	public CfgNode createNode() {
		CfgNode element = new ListNode(AttributeExpression.AND_ELEMENT, null);
		for (AttributeExpression attributeExpression : expressions) {
			element.addChild(attributeExpression.createNode());
		}
		if (customMessage != null) element.setAttribute("failuremessage", customMessage);
		return element;
	}
	
	@Override
	public String toString() {
		StringBuilder expression = new StringBuilder().append("AND(");
		for (int i = 0; i < expressions.size(); i++) {
			AttributeExpression attributeExpression = expressions.get(i);
			expression.append(attributeExpression.toString());
			// Commas go only between children, e.g. AND(x,y).
			if (i < expressions.size()-1) expression.append(",");
		}
		expression.append(")");
		return expression.toString();
	}
}
