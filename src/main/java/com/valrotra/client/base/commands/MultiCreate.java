/*
 * Creates several entities in one call to "EAService.multiCreate" from the dialog values, shows
 * them in the browser, refreshes the selection and returns the first shown handle.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.Create;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.EntityListResult;

public class MultiCreate extends Create
{
	protected Object performCreate(Command command, CommandContext context) throws CommandException
	{
		Dialog dialog = context.getDialogValues();
		// The dialog and the constant 1000 are passed as the two service arguments.
		EntityListResult result = (EntityListResult) ServerApi.getClient().callTypeService(EntityListResult.class, "EAService.multiCreate", command.getCommandEntityType(), new Object[]{dialog,
		        1000});
		EntityHandle[] handles = showInBrowser(result.getValue(), context, command);				
		context.refreshSelection(command);
		// If nothing was created and the array is empty, this index raises
		// ArrayIndexOutOfBoundsException.
		return handles[0];
	}
}
