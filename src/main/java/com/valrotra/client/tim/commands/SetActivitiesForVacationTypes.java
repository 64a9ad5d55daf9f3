package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

/**
 * Command that opens a dialog not bound to any entity and sends the completed values to a
 * type-level service on BASE/Root.
 */
public class SetActivitiesForVacationTypes extends DefaultExecutable{

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		// The dialog is shown against BASE/Root instead of the selected entity, so it works with
		// nothing selected.
		this.showDialogWithoutEntity(command.getDialogPath(),command,context, EntityType.getInstance("BASE", "Root"), "SetActivitiesForVacationTypes", new Dialog());
	}
	
	/** Handles the ok button being pressed after the user has finished with the dialog. */
    @Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException {
    	// Get the completed dialog values from the context
    	Dialog dialog = context.getDialogValues();
    	// Make the call
    	ServerApi.getClient().callTypeService( null, "SetActivitiesForVacationTypes", EntityType.getInstance("BASE", "Root"), new Object[]{dialog});
    	// The service result is ignored, and the dialog is closed with a null result.
    	context.closeDialogAndFinish( (Object) null);
    }
}
