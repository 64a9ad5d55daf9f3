/*
 * A command that removes every grouping column from the "view" parameter's grouping provider,
 * stores the root browser configuration through the StoreClientConfiguration command, then
 * refreshes the grouping. Only SimpleTreeTable views are changed and refreshed.
 */
package com.valrotra.client.simplegrouptable.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.simpletree.SimpleTreeTable;
import com.valrotra.client.webservice.CommandException;

public class ClearGroupColumns extends DefaultExecutable
{

	public void performAction(Command command, CommandContext context) throws CommandException {
		IBrowser target = (IBrowser)context.getCommandParameter().getParameter("view");
		if(target instanceof SimpleTreeTable){
			((SimpleTreeTable)target).getGroupingProvider().clearGroups();
		}
		Command storeCommand = CommandFactory.getInstance().get("StoreClientConfiguration");
		storeCommand.getParameter().setParameter("action", "store");
		storeCommand.getParameter().setParameter("browserConfig", target.getRootBrowserConfig());
		// Blocks on the result, so the stored configuration already has no groups when the table
		// regroups.
		storeCommand.execute().getValue();
		if(target instanceof SimpleTreeTable){
			((SimpleTreeTable)target).refreshGrouping();
		}
		context.commandFinished();
	}

}
