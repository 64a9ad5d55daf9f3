package com.valrotra.client.kernel;

import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

/**
 * Platzhalter für ein nicht ausführbares Command. <br>
 * Jeder Ausführungsversuch schlägt fehl, der Grund wird als Anzeige und als
 * Deaktivierungsgrund verwendet.
 */
public final class InvalidCommand extends Command {
	private static Logger log = Logger.getLogger(InvalidCommand.class);
	private String reason;

	/**
	 * Konstruiert ein neues InvalidCommand, dessen Titel der Grund ist.
	 */
	public InvalidCommand(CommandKey commandKey, String reason) {
		super(commandKey);
		this.reason = reason;

		getConfiguration().setDisabledReason(reason);
		// Routes execution to InvalidExecutable, which also refuses to run.
		getConfiguration().setExecutableClassname(InvalidExecutable.class.getName());
		getConfiguration().setDisplay(reason);
		getConfiguration().setDescription(reason);
		getAction().updateDisplay(getConfiguration(), null);

	}

	/**
	 * Invalid commands lassen sich nicht ausführen; der Listener und der
	 * Context erhalten einen Fehler.
	 */
	@Override
	public void execute(String command, CommandContext context, boolean synchronous, CommandListener listener) {
		if (log.isDebugEnabled()) {
			log.debug("Try to execute invalid command " + this + " " + reason);
		}

		CommandException e = new CommandException("Try to execute invalid command " + this + " " + reason);
		if (listener != null) {
			// The listener is told first, then the context is always marked failed, so context
			// must not be null.
			listener.commandFinished(e);

		}
		context.commandFailed(e);

	}

	/**
	 * Setzt den Deaktivierungsgrund.
	 * 
	 * @return immer <code>false</code>
	 */
	public boolean isAvailable(Command command, CommandContext context) {
		// Resets the disabled reason each time in case something else overwrote it.
		getConfiguration().setDisabledReason(reason);
		return false;
	}
}
