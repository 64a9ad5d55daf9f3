/*
 * Starts or stops each selected queue configuration through one object service call per handle,
 * then finishes the command with no result.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityResult;

public class StartStopQueue extends DefaultExecutable{
	  

		@Override
		public void performAction(Command command, CommandContext context) throws CommandException
		{
			for (EntityHandle handle : context.getEntityHandles())
			{

				// The "action" parameter is read per handle and compared exactly, so any other
				// value, including "Start" with a capital letter, leads to a stop.
				if (command.getParameter().getParameter("action").equals("start")){
					ServerApi.getClient().callObjectService(EntityResult.class,
							"QueueConfigurationActions.start",
							handle.getEntity().getType(),
							handle.getEntity(),
							new Object[] {});
				}
				else{
					ServerApi.getClient().callObjectService(EntityResult.class,
							"QueueConfigurationActions.stop",
							handle.getEntity().getType(),
							handle.getEntity(),
							new Object[] {});
				}
			}
			context.commandFinished(null);
		}

	}
