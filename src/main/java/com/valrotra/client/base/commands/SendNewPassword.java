/*
 * Sends a new password for each selected source entity after one confirmation dialog that lists
 * those entities by display name. Declining cancels the command. Confirming calls
 * "SendNewPassword.sendNewPassword" once per handle and then finishes the command.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.StringResult;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

public class SendNewPassword extends DefaultExecutable
{
	public void performAction(Command command,CommandContext context) throws CommandException
	{
		// The same translation key serves as both title and message; the formatter renders each
		// listed handle by its entity's display value.
		if (!OptionDialog.getConfirmation(
				Translations.get("command.SendNewPassword.sendNewPassword"),
				Translations.get("command.SendNewPassword.sendNewPassword"), true, true, context
						.getCommandParameter().getSourceHandles(), new StringUtils.Formatter()
				{
					public String toString(Object element)
					{
						EntityHandle handle = (EntityHandle) element;
						return handle.getEntity().getDisplay();
					}
				}))
		{
			context.commandCanceled();
			return;
		}
		// The handles are read again from the same parameter the dialog listed, so the confirmed
		// items are the ones processed.
		EntityHandle[] handles = context.getCommandParameter().getSourceHandles();
		for (EntityHandle handle : handles)
		{
			// The returned StringResult is not used; an exception ends the loop early.
			StringResult result = ServerApi.getClient().callObjectService(StringResult.class, "SendNewPassword.sendNewPassword", 
					handle.getEntity().getType(), handle.getEntity(), new Object[0]);
		}
		context.commandFinished();
	}
}
