/*
 * Expands or collapses every group of a browser, according to the required expand plugin flag. The
 * browser is the context's target view when there is one, otherwise the view holding the context's
 * entity handle. A browser that is not an IGroupTable is left unchanged, but the command still
 * finishes.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.simplegrouptable.IGroupTable;
import com.valrotra.client.webservice.CommandException;

public class ExpandOrCollapseGroupsInBrowser extends DefaultExecutable
{
	@CommandPlugin
	private boolean expand; 
	
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		IBrowser browser;
		if(context.hasTargetView())
		{
			browser = (IBrowser)context.getTargetBrowser(false);
		}
		else
		{
			// With neither a target view nor an entity handle there is no browser to act on.
			if(context.getEntityHandle()==null)
			{
				throw new CommandException("No browser defined.");
			}
			else
			{
				browser = (IBrowser) context.getEntityHandle().getEntityView();
			}
		}
		if(browser instanceof IGroupTable)
		{
			if(expand)
			{
				((IGroupTable)browser).expandAllGroups();
			}
			else
			{
				((IGroupTable)browser).collapseAllGroups();
			}
		}
		context.commandFinished();
	}


}
