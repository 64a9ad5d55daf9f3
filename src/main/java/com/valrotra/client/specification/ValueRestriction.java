/*
 * Holds one allowed value for a parameter: either a plain string or a configuration node, with
 * isComplex choosing which field counts. It is loaded from a "value" node or from a string, and
 * createNode writes it back. clone is shallow, so a clone shares its complex node with the
 * original.
 */
package com.valrotra.client.specification;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;

/**
 * This class maintains a restriction applied to the values of a parameter.
 * 
 */
public class ValueRestriction implements Cloneable
{
	private String simpleValue;
	private CfgNode complexValue;
	private boolean isComplex;

	public void load(CfgNode valueNode)
	{
		if (valueNode == null)
			throw new IllegalArgumentException("value node cannot be null");
		// Example: complex="TRUE" makes the value complex. complex="yes", or no attribute at all,
		// makes it simple and takes the node's text.
		if (valueNode.hasAttribute("complex"))
		{
			String complex = valueNode.getAttribute("complex");
			if (complex.equalsIgnoreCase("true"))
			{
				// Keeps the whole node, with its key and attributes, not a copy.
				setComplexValue(valueNode);
				return;
			}
		}
		setSimpleValue(valueNode.getValue());

	}

	private void setSimpleValue(String simpleValue)
	{
		this.simpleValue = simpleValue == null ? "" : simpleValue;
		isComplex = false;

	}

	private void setComplexValue(CfgNode valueNode)
	{
		this.complexValue = valueNode;
		isComplex = true;

	}

	/**
	 * Text that parses as configuration becomes a complex value, and anything else stays simple.
	 * The field not chosen keeps whatever value it had before.
	 */
	public void load(String valueString)
	{
		if (valueString == null)
			throw new IllegalArgumentException("value cannot be null");
		try
		{
			complexValue = CfgTools.fromString(valueString);
			isComplex = true;
		} catch (CfgException e)
		{
			simpleValue = valueString;
			isComplex = false;
		}
	}

	public boolean isComplex()
	{
		return isComplex;
	}

	public boolean isSimple()
	{
		return !isComplex;
	}

	public String getSimpleValue()
	{
		return simpleValue;
	}

	public CfgNode createNode()
	{
		CfgNode valueNode;
		if (isComplex())
		{
			// Copies the node so that adding the complex marker does not change the stored node.
			// The key stays as loaded.
			valueNode = complexValue.copy(null);
			valueNode.setAttribute("complex", "true");
		}
		else
		{ // store as simple value
			valueNode = new ListNode("value");
			valueNode.setValue(simpleValue);
		}
		return valueNode;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Shallow: the clone and the original share the same complexValue node.
		return super.clone();
	}

}
