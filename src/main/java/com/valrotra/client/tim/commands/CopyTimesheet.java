/*
 * Shows a dialog for the selected timesheet. On OK it sends the dialog values to the server's
 * CopyTimesheet.copy service, then refreshes and announces the returned entity. It runs
 * ExpandRelationAndStartEditTreeTable on the command's entity handle before closing with the
 * result.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;

public class CopyTimesheet extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {
		
		// The dialog is built for the selected entity under the same name as the service that
		// okButtonPressed calls.
		showDialogWithEntity(command, context, "CopyTimesheet.copy");
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context)
			throws CommandException {
		EntityResult result = (EntityResult) ServerApi.getClient()
				.callObjectService(
						EntityResult.class,
						"CopyTimesheet.copy",
						context.getEntityHandle().getEntity().getType(),
						context.getEntityHandle().getEntity(),
						context.getDialogValues());

		/*
		 * force refresh
		 */
		CommandTools.forceEntityRefresh(result.getValue());

		ServerApi.getClient().getEntityManager()
				.notifyStructureChanged(new Entity[] { result.getValue() });

		Command tmp = CommandFactory.getInstance().get("ExpandRelationAndStartEditTreeTable");
		tmp.getParameter(context.getEntityHandle());
		tmp.execute();

		// The dialog closes only after the expand-and-edit command has run; a CommandException in
		// any earlier step leaves it open.
		context.closeDialogAndFinish(result);
	}
}
