/*
 * Starts a server workflow for each selected entity once the user confirms the StartWorkflow
 * dialog. performAction shows the dialog. okButtonPressed checks the selection, then calls
 * Workflow.startWorkflow once per selected entity with the dialog values. Finally it refreshes the
 * context entity when the last selected entity had an ID.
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
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.result.EntityResult;

import java.util.List;

public class MSStartWorkflow extends DefaultExecutable {

	public MSStartWorkflow() {
	}

	public void performAction(Command command, CommandContext context)
			throws CommandException {
		showDialogWithoutEntity(command, context, "StartWorkflow");
	}

	public void okButtonPressed(Command command, CommandContext context)
			throws CommandException {
		// When the itemWorkflow parameter is "true", a context entity is required, and the command
		// is marked canceled before the exception is thrown.
		if (context.getParameter("itemWorkflow", "false").equals("true")
				&& context.getEntity() == null) {
			context.commandCanceled();
			throw new CommandException(
					"No item selected (itemWorkflow == true)");
		}

		ClientIDAttribute id = null;

		EntitySelection sel = context.getCommandParameter().getSelection();

		List<EntityHandle> list = sel.getMultiSelectionList();

		// A handle without a loaded entity cancels the command mid-loop; workflows already started
		// for earlier entries are not undone.
		for (EntityHandle cur : list) {
			if (cur.getEntity() == null) {
				context.commandCanceled();
				throw new CommandException(
						"No item selected (itemWorkflow == true)");
			}

			id = cur.getEntity().getID();

			// Entities without an ID are skipped and get no workflow call.
			if (id == null)
				continue;

			EntityResult r = ServerApi.getClient().callObjectService(
					EntityResult.class, "Workflow.startWorkflow",
					command.getCommandEntityType(), cur.getEntity(),
					context.getDialogValues());
		}

		// id holds only the last entry's ID, so the refresh depends on that final entity; an empty
		// selection leaves it null and skips the refresh.
		if (id != null)
		{
			CommandTools.forceEntityRefresh(context.getEntity());
		}
		
		context.closeDialogAndFinish(null);

	}
}
