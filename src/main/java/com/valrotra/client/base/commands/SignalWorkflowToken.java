/*
 * Signals a workflow on the context entity. performAction opens the "Signal" dialog; on OK the
 * Signal value is read, and "Workflow.signal" is called on the State type with that signal and all
 * dialog values. The entity is then force-refreshed and the dialog closed.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

public class SignalWorkflowToken extends DefaultExecutable
{
	public void performAction(Command command,CommandContext context) throws CommandException
	{
		showDialogWithEntity(command, context, "Signal");
	}
	
	public void okButtonPressed(Command command,CommandContext context) throws CommandException
	{
		// The Signal attribute is read in the system of the command's entity type.
		String signal = context.getDialogValues().getStringAttribute("Signal", command.getCommandEntityType().getSystem());
		
		ServerApi.getClient().callObjectService(EntityResult.class, "Workflow.signal", 
				EntityType.getInstance(command.getCommandEntityType().getSystem(), "State"), context.getEntity(), new Object[]{signal, context.getDialogValues()});
		
		// Forces a reload so views pick up the state the server has just changed.
		CommandTools.forceEntityRefresh(context.getEntity());
		context.closeDialogAndFinish(null);
	}
}
