/*
 * Default tree-table edit permission plugin that allows editing both entities and relations for
 * any handle and context without reading either argument; configure takes no settings.
 */
package com.valrotra.client.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;

public class DefaultEditTreetable implements IEditTreetable {

	/* (non-Javadoc)
	 * @see com.valrotra.tools.configuration.IConfigurable#configure(com.valrotra.tools.configuration.CfgNode, java.lang.Object)
	 */
	public void configure(CfgNode node, CommandKey copy) {
		// NOP
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IEditTreetable#mayEditEntity(com.valrotra.client.kernel.EntityHandle, com.valrotra.client.kernel.CommandContext)
	 */
	public boolean mayEditEntity(EntityHandle handle, CommandContext context) throws CommandException {
		// The handle and context are not inspected, so even a null handle yields true.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IEditTreetable#mayEditRelation(com.valrotra.client.kernel.EntityHandle, com.valrotra.client.kernel.CommandContext)
	 */
	public boolean mayEditRelation(EntityHandle handle, CommandContext context) throws CommandException {
		// Relation edits are allowed even when the handle carries no relation.
		return true;
	}

}
