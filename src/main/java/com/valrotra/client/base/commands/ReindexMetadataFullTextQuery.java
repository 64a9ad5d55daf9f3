/*
 * Starts a full-text metadata reindex. performAction opens the "MetadataFullTextQuery.reindex"
 * dialog. On OK, the user must confirm again; declining cancels the command. Confirming calls the
 * reindex type service with the dialog values, sets a result message saying the work runs in the
 * background, and closes the dialog.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

public class ReindexMetadataFullTextQuery extends DefaultExecutable
{
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		showDialogWithoutEntity(command, context, "MetadataFullTextQuery.reindex");
	}
	
	public void okButtonPressed(Command command,CommandContext context) throws CommandException
	{
		boolean b = OptionDialog.getConfirmation(
				Translations.get("command.MetadataFullTextQuery.display"),
				Translations.get("command.MetadataFullTextQuery.message"), false);
		if (!b)
		{
			// Declining cancels the whole command, not only this confirmation.
			context.commandCanceled();
			return;
		}
		// A null result class is passed, and nothing is read back from the call.
		ServerApi.getClient().callTypeService(null, "MetadataFullTextQuery.reindex", command.getCommandEntityType(), new Object[]{context.getDialogValues()});
		context.setResultMessage("Fulltext re-index started in the background, please check the command queue for the command process.");
		context.closeDialogAndFinish(null);
	}
}
