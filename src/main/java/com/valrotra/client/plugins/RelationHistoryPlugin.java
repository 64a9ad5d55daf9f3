package com.valrotra.client.plugins;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityListResult;

/**
 * History plugin that loads the history entries of the command's entity from the server: the
 * objects related to it in the role and relation named by the command parameters role and
 * relation, in the order the server returns them. The structure stays the flat one of the base
 * plugin.
 */
public class RelationHistoryPlugin extends DefaultHistoryPlugin
{
	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.DefaultHistoryPlugin#getHistory(com.valrotra.client.kernel.Command)
	 */
	@Override
	public EntityListResult getHistory(Command command) throws CommandException
	{
		// The history belongs to the entity of the command's source handle.
		Entity entity = command.getParameter().getSourceHandle().getEntity();
		String role = CommandTools.getRole(command.getCommandContext());
		String relation = CommandTools.getRelation(command.getCommandContext());
		// Role and relation come from the command context and narrow the relations the server
		// returns.
		Relation[] relations = ServerApi.getClient().getRelations(null, command.getCommandEntityType(), entity, role, relation, new Dialog()).getValue();
		Entity[] entries = new Entity[relations.length];
		// The right node of each relation is one entry. Count and order are kept as the server
		// returns them.
		for(int i=0;i<relations.length;i++) {
			entries[i] = relations[i].getRightNode();
		}
		return new EntityListResult(entries);
	}
}
