package com.valrotra.client.cmdchooser;

import com.valrotra.client.kernel.Command;

/**
 * The callback handler (interface) that gets called
 * on certain events of the command chooser.
 */
public interface ICmdChooserCallbackHandler
{

	/**
	 * Executes the chosen command.
	 * 
	 * @param command	The command to be executed.
	 */
	public void executeCommand( Command command );


	/**
	 * Lets the host application handle
	 * the deactivation of a command chooser.
	 */
	public void commandChooserDeactivated();
}
