/*
 * Loads the backlog for the command's entity type into the target browser. A query dialog of that
 * type is built, and it takes its release list from an optional dialog passed in the command
 * parameters. The target view is emptied first, then "Backlog.getBacklogList" is called with the
 * browser configuration's expand attributes. The relations are shown with a result count unless
 * the user canceled meanwhile.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.RelationListResult;

public class GetBacklog extends DefaultExecutable
{


	public void performAction(Command command, CommandContext context) throws CommandException
	{

		IBrowser browser = context.getTargetBrowser(true);
		BrowserConfig config = context.getBrowserConfig(command.getCommandEntityType());

		Dialog dialog = new Dialog();
		dialog.setType(command.getCommandEntityType());

		// The optional dialog info is looked up under its simple class name. Only when its dialog
		// has a BASE "FixedInReleaseList" attribute is that value copied into the query as
		// "ReleaseList". Otherwise the query carries only its type.
		IDialogInfo info = (IDialogInfo)command.getParameter().getParameter(IDialogInfo.class.getSimpleName());
		if (info!=null) {
			if (info.getDialog().getAttribute("FixedInReleaseList","BASE")!=null)
			{
				dialog.setAttribute("ReleaseList", info.getDialog().getAttribute("FixedInReleaseList","BASE").getValue());
			}
		}

		IBrowser targetView = (IBrowser)context.getTargetView(true);
		// Showing an empty handle array clears the target view before the possibly slow server
		// call.
		targetView.show(new EntityHandle[] {}, context.getResultType(command.getCommandEntityType()), context);

		RelationListResult result = ServerApi.getClient().callTypeService(RelationListResult.class, config.buildExpandAttributes(), "Backlog.getBacklogList", command.getCommandEntityType(), new Object[] { dialog });
		// A cancel during the call suppresses showing the results and the count. commandFinished
		// still runs with the fetched relations.
		if (!context.isCanceled())
		{
			browser.show(result.getValue(), config, true);
			int found = result.getValue().length;
			context.showResultCount(found, context.isCloseDialogOnOk());
		}
		context.commandFinished(result.getValue());
	}
}
