/*
 * Stores or resets the default value of one attribute of a dialog form. Both methods read the
 * "dialogForm" and "attribute" command parameters, and the boolean resetDefaultValue parameter
 * chooses between removing the attribute's default and storing its current value as the new
 * default.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

public final class StoreFormAttribute extends DefaultExecutable 
{
	/**
	 * Boolean parameter read with default false, so storing is done unless reset is asked for.
	 */
	public static final String RESET_DEFAULT_VALUE_PARAMETER = "resetDefaultValue";

	@Override
	public boolean isAvailable( Command command, CommandContext context )
	{
		if ( !super.isAvailable( command, context ))
		{
			return false;
		}

		DialogForm dialogForm = (DialogForm) context.getCommandParameter().getParameter( "dialogForm" );
		AttributeComponent attribute = (AttributeComponent) context.getCommandParameter().getParameter( "attribute" );
		
		// A reset is offered only when the "Default Presets" preset dialog for this form's model
		// holds the attribute, so there is a default to remove.
		if (context.getCommandParameter().getBooleanParameter(RESET_DEFAULT_VALUE_PARAMETER, false)) {
			Dialog defaults = Application.instance().getTypeConfigurationLoader().getPresetDialog("Default Presets", dialogForm.getFormModel().getName());
			return defaults.hasAttribute( attribute.getAttributeKey() );
		}

		return true;
	}

	@Override
	public void performAction( Command command, CommandContext context ) throws CommandException
	{
		DialogForm dialogForm = (DialogForm) context.getCommandParameter().getParameter( "dialogForm" );
		AttributeComponent attribute = (AttributeComponent) context.getCommandParameter().getParameter( "attribute" );
		
		// Editing is ended before the default is changed, so the action does not run while a field
		// of the form is still being edited.
		dialogForm.stopEditing();

		if (context.getCommandParameter().getBooleanParameter(RESET_DEFAULT_VALUE_PARAMETER, false)) {
			EditFormConfiguration.removeDefault( dialogForm, attribute );
		}
		else {
	      EditFormCommand.storeValueAsDefault( dialogForm, attribute );
		}

		context.commandFinished();
	}

}
