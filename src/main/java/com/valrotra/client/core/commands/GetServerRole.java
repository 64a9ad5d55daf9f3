package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * Command for the server role; on the client it finishes with an empty (null) result.
 */
public class GetServerRole extends DefaultExecutable 
{
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		// The null result is passed on explicitly.
		context.commandFinished(null);
	}
}
