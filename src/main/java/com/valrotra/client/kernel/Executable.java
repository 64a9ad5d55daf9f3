package com.valrotra.client.kernel;

import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;

/**
 * Interface, welches die einfache Ausfï¿½hrung eines {@link Command} ermï¿½glicht<br>
 */
public interface Executable {

	/**
	 * Prï¿½ft, ob das Command in dem spezifizierten Context ausgefï¿½hrt werden
	 * kann.
	 * 
	 * @param command
	 *            PRECONDITION: command!=null
	 * 
	 * @param context
	 *            PRECONDITION: context!=null
	 * @return Boolean true falls ausfï¿½hrbar, false sonst
	 */
	public boolean isAvailable(Command command, CommandContext context);

	/**
	 * Fï¿½hrt das Command der Command-Aktion aus Auslösung muss mit
	 * context.commandFinished oder context.commandErro erfolgen
	 * 
	 * @param command
	 *            PRECONDITION: command!=null
	 * @param context
	 *            PRECONDITION: context!=null;
	 * @throws CommandException
	 *             Falls die Aktion nicht erfolgreich ausgeschlossen werden
	 *             konnte
	 */
	public void performAction(Command command, CommandContext context) throws CommandException;

	/**
	 * 
	 * @param context
	 *            PRECONDITION: context!=null;
	 * @param phase
	 */
	public boolean isShowWaitCursor(CommandContext context, String phase);

	/**
	 * Speziell implementiertes Verhalten beim extern eingeleitetem Abbruch des
	 * Commands
	 * 
	 * @param command
	 *            PRECONDITION: command!=null;
	 * @param context
	 *            PRECONDITION: context!=null;
	 */
	public void onAbortExternal(Command command, CommandContext context);

	/**
	 * Wird aufgerufen, bei Fehlschlagen der clientseitigen manuellen
	 * Argumentenprï¿½fung
	 * 
	 * @return true wenn das Command erneut probiert werden soll
	 */
	public boolean handleArgumentValidationFailed(CommandContext context, ArgumentValidationFailed validationFailed);
}
