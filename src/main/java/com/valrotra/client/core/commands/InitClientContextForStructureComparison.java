package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;

/**
 * This is the implementation for the top level datastructure comparison command
 */
public class InitClientContextForStructureComparison extends DefaultExecutable {

	/**
	 * Must run before the comparison loads data, since the depth limit is read from the client
	 * session parameters.
	 */
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		// set the depth to which data is to be cached to 3 (this is the depth from the root unit of neighbors of the same/different type/application etc)
		ServerApi.getClient().getClientSessionData().setClientParameter("${StructureComparison.maxDepth}", 3);

		context.commandFinished();
	}

}
