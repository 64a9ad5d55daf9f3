/*
 * A command that adds the "column" parameter as a grouping column of the "view" parameter, stores
 * the browser configuration, then regroups the view. The grouping change and refresh happen only
 * for SimpleTreeTable views, yet the store step runs for any target.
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

public class AddGroupColumn extends DefaultExecutable
{

	public void performAction(Command command, CommandContext context) throws CommandException {
		IBrowser target = (IBrowser)context.getCommandParameter().getParameter("view");
		ColumnConfig column = (ColumnConfig)context.getCommandParameter().getParameter("column");
		if(target instanceof SimpleTreeTable){
			((SimpleTreeTable)target).getGroupingProvider().addGroup(column);
		}
		// getValue() waits for the store command's result, so the configuration is saved with the
		// new group before refreshGrouping redraws the table.
		Command storeCommand = CommandFactory.getInstance().get("StoreClientConfiguration");
		storeCommand.getParameter().setParameter("action", "store");
		storeCommand.getParameter().setParameter("browserConfig", target.getRootBrowserConfig());
		storeCommand.execute().getValue();
		if(target instanceof SimpleTreeTable){
			((SimpleTreeTable)target).refreshGrouping();
		}
		context.commandFinished();
	}

}
