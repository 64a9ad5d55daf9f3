package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * Command to fill the form in an Browse on Demand Form View with the value of the current handle.
 *
 *
 */
public final class FillForm extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		// Assumes the target view is a form; any other view fails the cast.
		IForm form = (IForm) context.getTargetView( false );
		DialogForm dialog = form.getDialogForm();
		dialog.fillForm( context.getEntityHandle() );
		context.commandFinished();
	}
}
