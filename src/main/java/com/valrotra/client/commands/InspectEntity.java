/*
 * Gets an entity browser view described by "entitybrowser" and "[any]", passing true to getView,
 * and asks it to inspect the current entity handle before reporting the command finished.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IEntityBrowser;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * Inspect a single entity or multiple entities
 */
public class InspectEntity extends DefaultExecutable
{

	@Override
	public void performAction(Command cmd, CommandContext cmdContext) throws CommandException
	{
		IEntityBrowser entityBrowser = cmdContext.getView(new ViewDescription("entitybrowser", "[any]"), IEntityBrowser.class, true);		
		entityBrowser.inspect(cmdContext.getEntityHandle());
		cmdContext.commandFinished();
	}

}
