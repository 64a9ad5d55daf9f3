/*
 * Reads a filter step's "input" and "output" configuration and turns it into attribute keys and
 * entries bound to a given system. Subclasses call getOutput or getInputKeys from their apply.
 * Both read the inherited step parameter, so the step must be configured before either is used.
 */
package com.valrotra.client.statisticsanalytics.filtering;

import com.valrotra.client.statisticsanalytics.AbstractPipelineStep;
import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataFilter extends AbstractPipelineStep implements IDataFilter
{
	@Override
	public AttributeEntry getOutput(String system)
	{
		// If there is no "output" parameter, or it has no "attribute" child, the result is null
		// rather than an error. A load failure is rethrown unchecked and names the parameter node.
		CfgNode parameter = (CfgNode) getParameter().getValue("output");
		try
		{
			CfgNode attribute = null == parameter ? null : parameter.getChild("attribute");
			return null == attribute ? null : AttributeEntry.load(attribute, system, true);
		} catch (CfgException e)
		{
			throw new CfgRuntimeException(parameter, "has no valid output parameter", e);
		}
	}

	protected List<AttributeKey> getInputKeys(String system)
	{
		// A missing "input" parameter yields an empty list. Otherwise the list has one key per
		// "attribute" child, in configuration order, with duplicates kept.
		CfgNode parameterNode = (CfgNode) getParameter().getValue("input");
		if (null == parameterNode)
		{
			return new ArrayList<>(0);
		}
		CfgNode[] attributeNodes = parameterNode.getChildren("attribute");
		ArrayList<AttributeKey> inputKeys = new ArrayList<>(attributeNodes.length);
		for (CfgNode attributeNode : attributeNodes)
		{
			inputKeys.add(AttributeKey.getInstance(attributeNode.getAttribute("name"), system));
		}
		return inputKeys;
	}
}
