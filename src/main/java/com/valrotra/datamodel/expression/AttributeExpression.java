/*
 * Abstract base of the condition tree built from configuration nodes and evaluated against an
 * IConditionAttributeProvider. Static factories wrap a node's children in an AndExpression, whose
 * construct calls buildExpression. That turns each child into an and, or, not, session or
 * attribute condition by element name, and each new node then builds its own children. Each
 * evaluation records a failure text that parents read after a child returns false. customMessage
 * is filled by subclasses from a failuremessage attribute and takes precedence over the generated
 * text where they use it.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AttributeExpression {
	protected String customMessage = null;
	private static final Logger log = LoggerFactory.getLogger(AttributeExpression.class);
	
	public AttributeExpression() {}
	
	public abstract boolean evaluate(IConditionAttributeProvider attributeProvider);

	abstract void construct(CfgNode expressionElement);
	
	public abstract CfgNode createNode();
	
	@Override
	public abstract String toString();
    
	/**
	 * Starts empty and is reset by evaluate implementations at their start.
	 */
	private String failedText = "";
    
	
    /**
     * Constant false expression with a fixed failure text; construct ignores the node and
     * createNode returns null, so it has no config form.
     */
    static class FalseExpression extends AttributeExpression {
    	public static final AttributeExpression FALSE = new FalseExpression();
    	
		@Override
		public boolean evaluate(IConditionAttributeProvider attributeProvider) {
			setFailedText("FALSE Expression");
			return false;
		}

		@Override
		public void construct(CfgNode cfgNode) {
			// do nothing, unchangeable object
		}

		@Override
		public CfgNode createNode() {
			return null;
		}
		
		@Override
		public String toString() {
			return "FALSE expression";
		}
    }

    
    public static final String RELATIONATTRIBUTE_ELEMENT = "relationattribute";
	public static final String DESTINATIONATTRIBUTE_ELEMENT = "destinationattribute";
	public static final String CUSTOMDIALOGATTRIBUTE_ELEMENT = "customdialogattribute";
	public static final String AND_ELEMENT = "and";
	public static final String OR_ELEMENT = "or";
	public static final String NOT_ELEMENT = "not";
	public static final String SESSION_ELEMENT = "session";
	public static final String IF_ELEMENT = "if";
	public String getFailedText() {
		return failedText;
	}
	
	/**
	 * Keeps child order; children that yield null, currently only requiredtype, are left out.
	 */
	List<AttributeExpression> buildExpression(CfgNode node) {
		ArrayList<AttributeExpression> list = new ArrayList<AttributeExpression>();
		Collection<CfgNode> children = node.getChildren();
		for(CfgNode cfgNode : children) {
			AttributeExpression ex = buildSingleExpression(cfgNode);
			if (ex != null) list.add(ex);
		}
		return list;
	}
	
	protected AttributeExpression buildSingleExpression(CfgNode cfgNode) {
		// A wrapping if element is refused instead of being treated as an attribute condition.
		if (cfgNode.getKey().equals(AttributeExpression.IF_ELEMENT))	{
			throw new CfgRuntimeException(cfgNode, "Wrapping <if> is no longer supported in attribute expressions.");
		} else {
			return constructSubExpression(cfgNode);
		}
	}
    
	/* TODO replace the constructSubExpression with some kind of factory creating the appropriate attibute expression 
	 */
	private AttributeExpression constructSubExpression(CfgNode cfgNode) {
		String key = cfgNode.getKey();
		AttributeExpression ex = null;
		if (key.equals(AttributeExpression.AND_ELEMENT)) ex = new AndExpression();
		if (key.equals(AttributeExpression.OR_ELEMENT)) ex =  new OrExpression();
		if (key.equals(AttributeExpression.NOT_ELEMENT)) ex =  new NotExpression();
		if (key.equals(AttributeExpression.SESSION_ELEMENT)) ex =  new SessionCondition();
		// Checked after the other keys but returns before construction, so requiredtype nodes are
		// never built.
		if (key.equals("requiredtype"))	return null; // ignore this node
		//treat all other cases as attribute condition
		if (ex == null) ex = new AttributeCondition();
		// Construction happens after choosing the class, so nested children are built recursively
		// here.
		ex.construct(cfgNode);
		return ex;
	}

	public static AttributeExpression getExpressionFromNode(CfgNode node) {
		// A null node yields the shared always-true instance rather than a new expression.
		if (node == null) return AndExpression.TRUE;
		AndExpression and = new AndExpression();
		and.construct(node);
		return and;
	}

	public static AttributeExpression getExpressionFromNode(CfgNode node, String subnode) {
		// A missing subnode likewise means no restriction.
		if (!node.hasChild(subnode)) {
			return AndExpression.TRUE;
		}
		AndExpression and = new AndExpression();
		and.construct(node.getChild(subnode));
		return and;
	}
	
	public static boolean hasExpression(CfgNode node, String subnode) {
		if (!node.hasChild(subnode)) return false;
		CfgNode sub = node.getChild(subnode);
		// True only if the subnode holds at least one element that constructSubExpression would
		// build, so a subnode with only requiredtype counts as empty.
		return sub.hasChild(AttributeExpression.AND_ELEMENT) || 
			   sub.hasChild(AttributeExpression.OR_ELEMENT) || 
			   sub.hasChild(AttributeExpression.NOT_ELEMENT) ||
			   sub.hasChild(AttributeExpression.SESSION_ELEMENT) ||
			   sub.hasChild(AttributeExpression.DESTINATIONATTRIBUTE_ELEMENT) ||
			   sub.hasChild(AttributeExpression.RELATIONATTRIBUTE_ELEMENT) ||
			   sub.hasChild(AttributeExpression.CUSTOMDIALOGATTRIBUTE_ELEMENT) ||
			   sub.hasChild("attribute");
	}
	
	public void setFailedText(String failedText) {
		this.failedText = failedText;
	}
}
