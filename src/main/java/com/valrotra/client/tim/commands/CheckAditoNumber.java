/*
 * Checks the value of a dialog field against the server's CheckAditoNumber service on the BASE
 * Order type. When the server returns an entity, its ProjectName is copied into the dialog's
 * OrderTitle field; when it returns none, the checked field is marked invalid.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

public class CheckAditoNumber extends DefaultExecutable {

	@Override
	public void performAction(Command command, final CommandContext context)
			throws CommandException {

		// Both the field under check and its dialog arrive as command parameters, each keyed by
		// its interface's simple class name.
		IValueField aditoNumberField = (IValueField) context
				.getCommandParameter().getParameter(
						IValueField.class.getSimpleName());
		IDialogInfo dialogInfo = (IDialogInfo) context.getCommandParameter()
				.getParameter(IDialogInfo.class.getSimpleName());
		IValueField orderTitleField = dialogInfo.getValueField(AttributeKey
				.getInstance("OrderTitle", "BASE"));

		EntityResult result = (EntityResult) ServerApi.getClient()
				.callTypeService(
						EntityResult.class,
						"CheckAditoNumber",
						EntityType.getInstance("BASE", "Order"),
						new Object[] { aditoNumberField.getValue() });

		// A null result entity means the number was not found. The error flag is set or cleared on
		// every run, so an earlier error goes away once a valid number is entered.
		if (result.getValue() != null) {
			aditoNumberField.setValidationError(false);
			String orderTitleValue = result.getValue().getStringAttribute(
					"ProjectName");
			orderTitleField.setValue(new Attribute(orderTitleValue));
		} else {
			aditoNumberField.setValidationError(true);
		}

		context.commandFinished();
	}

	@Override
	public boolean isShowWaitCursor(CommandContext context, String alias) {
		return true;
	}

}
