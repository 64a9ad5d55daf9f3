/*
 * Shows a PDF for the current entity in the target view, which must be an IPDFViewer or the cast
 * fails, and then finishes the command.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tim.views.IPDFViewer;
import com.valrotra.client.webservice.CommandException;

public class ShowPdfInViewer extends DefaultExecutable {

	/**
	 * Optional plugin flag, false unless configured, passed unchanged to getTargetView.
	 */
	@CommandPlugin(required = false)
	Boolean showBrowser = false;

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		IPDFViewer viewer = (IPDFViewer) context.getTargetView(showBrowser);
		viewer.showPdfForEntity(context.getEntity());
		context.commandFinished();
	}
}
