/*
 * Finds the "type" child of "attributetypes/types" whose name attribute equals the requested type.
 */
package com.valrotra.client.kernel;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.RootNode;

public final class AttributeTypeConfiguration 
{
	private RootNode root;

	public AttributeTypeConfiguration( RootNode root)
	{
		this.root = root;
	}

	public CfgNode getAttributeTypeConfig(String type)
	{
		CfgNode result = null;
		
		if(root.canResolve("attributetypes/types"))
		{
			CfgNode node = root.get("attributetypes/types");

			CfgNode[] types = node.getChildren("type");
			
			for (CfgNode cfgNode : types) 
			{
				if(cfgNode.getAttribute("name").equals(type))
				{
					// No break here: with duplicate names the last match wins, and null is
					// returned when the path or name is missing.
					result = cfgNode;
				}
			}
		}
		
		return result;
	}
}
