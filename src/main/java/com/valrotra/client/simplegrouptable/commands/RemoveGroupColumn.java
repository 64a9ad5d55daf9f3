/*
 * A command that drops the "column" parameter from the grouping columns of the "view" parameter.
 * It follows the same order as adding one: change the grouping provider, store the configuration,
 * refresh the grouping, and report the command finished.
 */
package com.valrotra.client.simplegrouptable.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.simpletree.SimpleTreeTable;
import com.valrotra.client.webservice.CommandException;

public class RemoveGroupColumn extends DefaultExecutable
{

	public void performAction(Command command, CommandContext context) throws CommandException {
		IBrowser target = (IBrowser)context.getCommandParameter().getParameter("view");
		ColumnConfig column = (ColumnConfig)context.getCommandParameter().getParameter("column");
		if(target instanceof SimpleTreeTable){
			((SimpleTreeTable)target).getGroupingProvider().removeGroup(column);
		}
		Command storeCommand = CommandFactory.getInstance().get("StoreClientConfiguration");
		storeCommand.getParameter().setParameter("action", "store");
		storeCommand.getParameter().setParameter("browserConfig", target.getRootBrowserConfig());
		// The store runs synchronously and for any browser target, while refreshGrouping comes
		// after it and only for a SimpleTreeTable.
		storeCommand.execute().getValue();
		if(target instanceof SimpleTreeTable){
			((SimpleTreeTable)target).refreshGrouping();
		}
		context.commandFinished();
	}

}
