/*
 * Upgrades the current workflow after the user confirms in a dialog naming it, through one
 * "Workflow.upgradeWorkflow" object call with no arguments.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.PluggableDelete;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.tools.translator.Translations;

public class UpgradeWorkflow extends DefaultExecutable
{

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		// Only context.getEntityHandle() is used, so the confirmation and the upgrade cover a
		// single entity.
		boolean confirm = OptionDialog.getConfirmation(
				Translations.get("command.UpgradeWorkflow.display"),
				Translations.get("command.UpgradeWorkflow.message"), false, false, 
				new EntityHandle[] {context.getEntityHandle()},
				PluggableDelete.ENTITYHANDLE_FORMATTER);

		// Declining cancels the command and skips the server call.
		if (!confirm)
		{
			context.commandCanceled();
			return;
		}
		ServerApi.getClient().callObjectService(EntityResult.class,
				"Workflow.upgradeWorkflow",
				context.getEntityHandle().getEntity().getType(),
				context.getEntityHandle().getEntity(),
				new Object[] {});

		// A failing server call throws before this line, so the command is then not marked
		// finished.
		context.commandFinished(null);
	}
}
