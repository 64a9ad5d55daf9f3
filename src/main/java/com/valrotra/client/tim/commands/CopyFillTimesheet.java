/*
 * Fills the timesheet in the current browser by sending the dialog values to the server's
 * CopyTimesheet.fillTimesheet service. It then refreshes the returned entity and announces it as
 * changed. Last, it runs ExpandRelationAndStartEditTreeTable on the browser's relation source
 * handle.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;

public class CopyFillTimesheet extends DefaultExecutable {

	

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {

		IBrowser b = (IBrowser) context.getEntityHandle().getEntityView();
		// Stops any active cell edit before the server call and the refresh that follows it.
		b.stopCellEditing();

		EntityResult result = (EntityResult) ServerApi.getClient()
				.callObjectService(
						EntityResult.class,
						"CopyTimesheet.fillTimesheet",
						context.getEntityHandle().getEntity().getType(),
						context.getEntityHandle().getEntity(),
						context.getDialogValues());

		CommandTools.forceEntityRefresh(result.getValue());

		ServerApi.getClient().getEntityManager()
				.notifyStructureChanged(new Entity[] { result.getValue() });

		// expand the relation of the browser's relation source and start editing
		Command tmp = CommandFactory.getInstance().get("ExpandRelationAndStartEditTreeTable");
		// Unlike CopyTimesheet, the follow-up command gets the browser's relation source handle,
		// not the command's own entity handle.
		tmp.getParameter(b.getRelationSourceHandle());
		tmp.execute();

		
		context.closeDialogAndFinish(result);
	}

}
