/*
 * Merges the selected issues through the MergeIssues.MergeIssues server service after the user
 * fills in a MergeIssues dialog bound to the BASE Issue type. performAction shows the dialog.
 * okButtonPressed requires a context entity and calls the service once per selected entity with
 * the dialog values. It then refreshes the context entity and closes the dialog.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

import java.util.List;

public class MergeIssues extends DefaultExecutable {

	public MergeIssues() {
	}

	public void performAction(Command command, CommandContext context)
			throws CommandException {

		showDialogWithEntity(command, context, "MergeIssues",
				EntityType.getInstance("BASE", "Issue"), new Dialog());

	}

	public void okButtonPressed(Command command, CommandContext context)
			throws CommandException {
		// A missing context entity stops the command before any service call is made.
		if (context.getEntity() == null) {
			throw new CommandException(
					"No item selected (itemWorkflow == true)");
		}

		EntitySelection sel = context.getCommandParameter().getSelection();

		List<EntityHandle> list = sel.getMultiSelectionList();

		// A handle without an entity aborts the loop; merges already sent for earlier entries stay
		// done.
		for (EntityHandle cur : list) {
			if (cur.getEntity() == null) {
				throw new CommandException(
						"No item selected (itemWorkflow == true)");
			}

			EntityResult r = ServerApi.getClient().callObjectService(
					EntityResult.class, "MergeIssues.MergeIssues",
					cur.getEntity().getType(), cur.getEntity(),
					context.getDialogValues());

		}
		// The refresh runs only after every merge call has returned without an exception.
		CommandTools.forceEntityRefresh(context.getEntity());

		context.closeDialogAndFinish(null);

	}
}
