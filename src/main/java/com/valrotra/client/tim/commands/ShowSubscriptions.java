/*
 * Fetches the subscriptions for the command's entity type from the Subscribe.getSubscriptions type
 * service. It shows them in the target browser using that type's browser configuration, then
 * closes any dialog and finishes.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.RelationListResult;

public class ShowSubscriptions extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		// The service is called before the target is checked, so it runs even when nothing is
		// displayed.
		RelationListResult result = ServerApi.getClient().callTypeService(RelationListResult.class, "Subscribe.getSubscriptions", command.getCommandEntityType(), new Object[]{});
		// A non-browser target only skips the display; the dialog is still closed and the command
		// finished.
		if (!(context.getTargetBrowser(false) instanceof IBrowser)) {
		} else {
			IBrowser browser = (IBrowser) context.getTargetBrowser(true);
			browser.show(result.getValue(), context.getBrowserConfig(command.getCommandEntityType()), true);
		}
		context.closeDialog();
		context.commandFinished();
	}

}
