/*
 * Calls the server's TimesheetWorkflow.closeMonthlyTimesheet once for each selected entity,
 * passing each entity's own type, then closes the dialog with no result.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityResult;

/**
 * 
 *         Command that executes the closeMonthlyTimesheet method at
 *         TimesheetWorkflow
 * 
 */
public class CloseMonthlyTimesheet extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {
		// Calls run in selection order. A CommandException from any call ends the loop before the
		// later entities are processed and before the dialog closes.
		for (EntityHandle handle : context.getEntityHandles()) {

			EntityResult result = (EntityResult) ServerApi.getClient()
					.callObjectService(EntityResult.class,
							"TimesheetWorkflow.closeMonthlyTimesheet",
							handle.getEntity().getType(), handle.getEntity());

		}

		context.closeDialogAndFinish(null);
	}

}
