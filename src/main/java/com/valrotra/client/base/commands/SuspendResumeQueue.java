/*
 * Sends each selected queue entity to the "QueueService.suspendResume" object call, one call per
 * handle, then finishes the command.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityResult;

public class SuspendResumeQueue extends DefaultExecutable {
	
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		for (EntityHandle handle : context.getEntityHandles())
		{

			// A failing call throws out of the loop, so later handles are not sent and
			// commandFinished is not reached.
			ServerApi.getClient().callObjectService(EntityResult.class,
					"QueueService.suspendResume",
					handle.getEntity().getType(),
					handle.getEntity(),
					new Object[] {});
		}
		context.commandFinished(null);
	}
}
