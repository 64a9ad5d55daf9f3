/*
 * Writes the server client's root URL, preceded by spaces, into the main frame's runtime title
 * annotation and finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;

public class ShowServerURL extends DefaultExecutable
{
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {

		Application.instance().getFrame().setRuntimeTitleAnnotation("              " + ServerApi.getClient().getRootURL() );
        context.commandFinished();
	}
}
