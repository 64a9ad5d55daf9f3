/*
 * Tests one attribute, read from the provider by key and element type, against a regular
 * expression held in the config's value attribute. A missing attribute always fails. The
 * Attribute.NULL sentinel or a null string value yields the null setting. Otherwise the internal
 * string or displayed value must fully match the pattern. The pattern text is first passed to the
 * session data as a parameter lookup, with its translation as the fallback argument. construct
 * reads the config node and createNode writes the same attributes back.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;

class AttributeCondition extends AttributeExpression {
	/**
	 * Identifies the attribute looked up through the provider.
	 */
	private AttributeKey key;
	/**
	 * Regular expression text from the value attribute; construct rejects a node without it.
	 */
	private String condition = null;
	/**
	 * Result returned when the attribute is Attribute.NULL or its chosen string is null.
	 */
	private boolean allowNullValue = false;
	/**
	 * Selects the internal string value instead of the displayed value.
	 */
	private boolean internal = false;
	/**
	 * Element name of the config node, such as attribute or relationattribute, mapped to a
	 * ConditionAttributeType.
	 */
	private String type = "";

	/* (non-Javadoc)
	 * @see com.valrotra.datamodel.expression.AttributeExpression#evaluate(com.valrotra.datamodel.expression.IConditionAttributeProvider)
	 */
	@Override
	public boolean evaluate(IConditionAttributeProvider attributeProvider) {
		setFailedText("");
		ConditionAttributeType type = ConditionAttributeType.get(this.type);
		Attribute attribute = attributeProvider.getAttribute(this, type, key);

		if (attribute == null) {
			// Uses the one-argument setter, so a configured failuremessage does not apply to a
			// missing attribute.
			setFailedText(Translations.get("command.CommandConfiguration.disabled.attribute_not_set", key.getName()));
			return false;
		}

		if (attribute == Attribute.NULL) {
			// The failure text is set only when null is not allowed, unlike the null-string case
			// below.
			if (!allowNullValue) {
				setFailedText(Translations.get("command.CommandConfiguration.disabled.attribute_not_set", key.getName()));
			}
			return allowNullValue;
		}
		String value = internal ? attribute.getStringValue() : attribute.getDisplayedValue();

		if (value == null) {
			// Text is recorded even when allowNullValue makes the result true.
			setFailedText(key.getName() + (internal ? " internal" : "") + " value is null", attribute);
			return allowNullValue;
		}
		//translate expressions
		String matchExpression = attributeProvider.getClientSessionData().getSessionParameter(condition, Translations.getTranslator().translate(condition)).toString();
		// String.matches needs the whole value to match, e.g. pattern A|B accepts A but not AB.
		boolean b = value.matches(matchExpression);
		if (!b)
			setFailedText(key.getName() + (internal ? " internal" : "") + " value does not match " + matchExpression + "(" + condition + ")", attribute);
		return b;
	}

	/**
	 * If failuremessage="value" is set, this method will set the displayed value of the attribute as failure text.
	 */
	public void setFailedText(String failedText, Attribute attribute) {
		if(customMessage!=null && attribute!=null){
			// A failuremessage of exactly value shows the attribute's displayed value when it has
			// one.
			if(customMessage.equals("value") && attribute.hasDisplayedValue() ){
				setFailedText( attribute.getDisplayedValue() );
			} else {
				// Any other custom message is a translation key, given the generated text as
				// argument.
				setFailedText( Translations.get( customMessage, failedText));
			}
		}else{
			// Without a custom message or attribute the generated text is used as is.
			setFailedText(failedText);
		}
	}

	/* (non-Javadoc)
	 * @see com.valrotra.datamodel.expression.AttributeExpression#construct(com.valrotra.tools.configuration.CfgNode)
	 */
	@Override
	public void construct(CfgNode node) {
		type = node.getKey();
		key = AttributeKey.getAttributeKey(node);

		if (node.hasAttribute("value")) {
			condition = node.getAttribute("value");
		} else if (node.hasAttribute("notValue")) {
			// The legacy notValue form is refused with guidance to wrap the condition in a not
			// element.
			throw new CfgRuntimeException(node, "Command context config attribute element no longer supports attribute notValue! Use <not><attribute ... value=\"...\"/></not> instead and invert value of null attribute.");
		}

		if (condition == null) {
			throw new CfgRuntimeException(node, "Command context config needs attribute element with attribute value!");
		}
		// Both flags default to false when absent.
		allowNullValue = Boolean.parseBoolean(node.getAttribute("null", "false"));
		internal = Boolean.parseBoolean(node.getAttribute("internal", "false"));
		if (node.hasAttribute("failuremessage")) customMessage = node.getAttribute("failuremessage");
	}
	
	/* (non-Javadoc)
	 * @see com.valrotra.datamodel.expression.AttributeExpression#createNode()
	 */
	@Override
	public CfgNode createNode() {
		// The node is created under the same element name it was read from, so the type survives a
		// round trip.
		CfgNode element = key.createNode(type);
		element.setAttribute("system", key.getSystem());
		element.setAttribute("name", key.getName());
		element.setAttribute("value", condition);
		// Flags are always written, even at their false defaults.
		element.setAttribute("null", Boolean.toString(allowNullValue));
		element.setAttribute("internal", Boolean.toString(internal));
		if (customMessage != null) element.setAttribute("failuremessage", customMessage);
		return element;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String expression = "EVALUATE("; 
		expression += "key:" + key + ",value:" + condition + ",null:" + allowNullValue + ",type:" + type + ",internal:" + internal + ")";
		return expression;
	}
}
