package com.valrotra.client.kernel;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

/**
 * Executable that always reports unavailable and fails any run attempt.
 */
final class InvalidExecutable extends DefaultExecutable {

	public InvalidExecutable() {
	}

	public InvalidExecutable(String reason) {
		// With the no-argument constructor the reason stays null and that null is set as the
		// disabled reason.
		this.reason = reason;
	}

	private static Logger log = Logger.getLogger(InvalidExecutable.class);

	private String reason;

	/**
	 * Prï¿½ft, ob dieses Command in dem spezifizierten Context ausgefï¿½hrt werden
	 * kann.
	 * 
	 * @param command
	 *            PRECONDITION: command!=null
	 * 
	 * @param context
	 *            PRECONDITION: context!=null
	 * @return Boolean true falls dieses Command ausfï¿½hrbar, false sonst
	 */
	@Override
	public boolean isAvailable(Command command, CommandContext context) {
		context.getCommandConfiguration().setDisabledReason(reason);
		return false;
	}

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		{
			log.error("Invalid Command (" + reason + ")" + command.getCommandKey() + " is not available!");
			// Fails via the context rather than throwing, so the caller sees the failure through
			// its usual context path.
			context.commandFailed(new CommandException("Invalid Command (" + reason + ")" + command.getCommandKey() + " is not available!"));
		}
	}
}
