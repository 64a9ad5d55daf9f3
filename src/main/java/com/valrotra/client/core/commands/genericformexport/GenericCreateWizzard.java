package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;

import java.util.ArrayList;
import java.util.List;

/**
 * This command opens a type-selection via {@link MultiselectionChooseTypeDialog
 * MultiselectionChooseTypeDialog} asks the user for the type of all dialogs to
 * be created. After that, it generates a simple dynamic form for the selected
 * types and writes the forms to files.
 */
public final class GenericCreateWizzard extends GenericWizzard
{

	/**
	 * Lets the user choose the types and exports a create form for each of
	 * them. Cancels if the user aborts or selects nothing.
	 */
	@Override
	public void performAction(final Command command, final CommandContext context) throws CommandException
	{
		EntityType type = command.getCommandEntityType();
		EntityType[] types = null;

		// The dialog is preselected with the command's own entity type.
		MultiselectionChooseTypeDialog dialog = new MultiselectionChooseTypeDialog(type, ServerApi.getClient());

		try
		{
			types = dialog.getResult();
		}
		catch (AbortException e)
		{
			context.commandCanceled();
			return;
		}
		catch (FailedException e)
		{
			context.commandFailed(e);
			return;
		}
		if (types == null)
		{
			context.commandCanceled();
			return;
		}
		// An empty choice is treated like abort: cancelled, not failed.
		if (types.length < 1)
		{
			context.commandCanceled();
			return;
		}

		List<String> infotext = new ArrayList<String>();
		List<FormComponent> forms = new ArrayList<FormComponent>();
		for (EntityType entityType : types)
		{
			// Every type gets a "Create" form; failures become info lines, so the saved forms may
			// be fewer than the types.
			FormComponent f = getFormComponentAndAddInfomessage("Create", infotext, entityType, command,context);
			if (f != null)
				forms.add(f);
		}

		threadsafeShowInfoMessages(TYPERESULTHEADER, TYPERESULTMESSAGE, infotext.toArray());
		writeFormsToFile(forms, context);

		// Reported finished even if writing the files was cancelled or failed inside
		// writeFormsToFile.
		context.commandFinished();
	}
}
