/*
 * Reads the url parameter and always ends in a CommandException saying the browser service is not
 * available, so no URL is ever opened.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public final class OpenExternalURL extends DefaultExecutable {

	public void performAction(Command command,CommandContext context) throws CommandException
	{
		context.getParameter("url", "");
		
		throw new CommandException("Browser service is currently not available.");		
	}
	
    
}
