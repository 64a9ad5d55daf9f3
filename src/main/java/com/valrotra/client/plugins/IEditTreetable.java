package com.valrotra.client.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;

/**
 * Checks for the tree-table editor, one for entities and one for relations.
 */
public interface IEditTreetable extends IPlugin {

	/**
	 * check: is the editor capable of editing the entiy
	 * @return true is the entity may be edited
	 */
	public boolean mayEditEntity(EntityHandle handle, CommandContext context) throws CommandException;
	
	/**
	 * check: is the editor capable of editing the relation
	 * @return true is the relation may be edited
	 */
	public boolean mayEditRelation(EntityHandle handle, CommandContext context) throws CommandException;
	
	
}
