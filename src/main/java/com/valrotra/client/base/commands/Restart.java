/*
 * Calls "QueueService.restart" on the entity of each selected handle, one server call per handle,
 * then finishes with a null result.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityResult;

public class Restart extends DefaultExecutable
{
	public void performAction(Command command,CommandContext context) throws CommandException
	{
		for (EntityHandle handle : context.getEntityHandles())
		{
			// If a call throws, the remaining handles are not restarted and commandFinished is not
			// reached.
			ServerApi.getClient().callObjectService(EntityResult.class, "QueueService.restart", 
					handle.getEntity().getType(), handle.getEntity(), new Object[]{});
		}

		context.commandFinished(null);
	}
}
