/*
 * Handles a drop by first showing the OnDropUpdate dialog for the entity; on OK, the dialog values
 * go to the server's onDrop call.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

public final class OnDropUpdate extends DefaultExecutable{
	
	@Override
	public void performAction(Command command,CommandContext context) throws CommandException
	{
		showDialogWithEntity(command, context, "OnDropUpdate");
	}

	@Override
	public void okButtonPressed(Command command,CommandContext context) throws CommandException
	{
		Dialog d=context.getDialogValues();
		// The action defaults to update, and the destination's ID is passed before the dropped
		// entity's ID.
		String onDropAction=context.getParameter("action", "update");
		ServerApi.getClient().onDrop(command.getCommandEntityType(),onDropAction,context.getDestinationEntity().getID(),context.getEntity().getID(), d);
		context.commandFinished();
	}

}
