/*
 * Re-enables commands through the shared SelectionContext instance, then finishes at once, with no
 * dialog or server call.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.webservice.CommandException;

public class UpdateCommandStates extends DefaultExecutable {
	public void performAction(Command command, CommandContext commandContext) throws CommandException {
		SelectionContext.getInstance().enableCommands();
		commandContext.commandFinished();
	}
}
