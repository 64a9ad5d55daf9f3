/*
 * Delegates to the generic "Info" command for the relation of the current entity handle. Both the
 * availability check and the action build an Info command for the relation's type in the current
 * perspective. They pass it the relation as its entity handle and copy this command's
 * configuration parameters into it.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

/**
 * Shows information about the target relation
 * 
 */
public class InfoRelation extends DefaultExecutable
{
	
	@Override
	public boolean isAvailable(Command cmd, CommandContext cmdContext)
	{
		if (!super.isAvailable(cmd, cmdContext))
		{
			return false;
		}
		else
		{
			// Without a relation there is nothing to delegate to, so the command is disabled with
			// a translated reason instead of building the Info command.
			if (cmdContext.getEntityHandle().getRelation() == null)
			{
				cmdContext.getCommandConfiguration().setDisabledReason(Translations.get("command.InfoRelation.disabled.reason"));
				return false;
			}
			else
			{
				Command infoCmd = CommandFactory.getInstance().get("Info", cmdContext.getEntityHandle().getRelation().getType(), cmdContext.getPerspectiveName());
				infoCmd.getParameter(new EntityHandle(cmdContext.getEntityHandle().getRelation()));
				infoCmd.getConfiguration().fillParameter(cmd.getConfiguration());
				boolean available = infoCmd.isAvailable();
				// The delegate's disabled reason is copied back whether or not it is available, so
				// this command shows why the relation's Info is unavailable.
				cmd.getConfiguration().setDisabledReason(infoCmd.getConfiguration().getDisabledReason());
				return available;
			}
		}
	}
	
	@Override
	public void performAction(Command cmd, CommandContext cmdContext) throws CommandException
	{
		// Builds the delegate exactly as isAvailable does, so a relation must be present on the
		// entity handle here.
		Command infoCmd = CommandFactory.getInstance().get("Info", cmdContext.getEntityHandle().getRelation().getType(), cmdContext.getPerspectiveName());
		infoCmd.getParameter(new EntityHandle(cmdContext.getEntityHandle().getRelation()));
		infoCmd.getConfiguration().fillParameter(cmd.getConfiguration());
		infoCmd.execute().getValue();
		cmdContext.commandFinished();
	}
}
