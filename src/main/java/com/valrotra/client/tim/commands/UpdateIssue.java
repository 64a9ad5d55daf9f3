/*
 * Updates one or more issues through the multi-object executable base. displayDialog opens the
 * Update dialog seeded with the previous dialog. performAction writes the dialog's attributes to
 * the given entity, and postProcess clears the selection once all entities are handled.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.commands.multiobject.MultiObjectResult;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

public class UpdateIssue extends AbstractMultiObjectExecutable {

	@Override
    public boolean displayDialog(Command command, CommandContext context, EntityHandle entityHandle, Dialog lastDialog) throws CommandException {
        // Always returns true after showing the dialog.
        showDialogWithEntity(command, context, "Update", command.getCommandEntityType(), lastDialog);
        return true;
    }
	
	@Override
	public void performAction(Command command, CommandContext context,
			EntityHandle entityHandle) throws CommandException {
        // The dialog is read from the command context, so the same values are applied to each
        // entity.
        Dialog attributes = this.getDialog(command, context);
        
        attributes.dumpModifiedAttributes();
		ServerApi.getClient().update(command.getCommandEntityType(), entityHandle.getEntity(), attributes);

        // The view is requested by its description only when result display is asked for and the
        // entity sits in a browser.
        if (context.isShowResult() && context.getEntityHandle().getEntityView() instanceof IBrowser) {
            context.getView(context.getEntityHandle().getEntityView().getDescription(), true);
        }
		
		context.closeDialogAndFinish(null);
	}
	
	  @Override
	    public void postProcess(Command command, CommandContext context, MultiObjectResult result) throws CommandException {
	        // Clearing the selection here runs after the multi-object run, not once per entity.
	        SelectionContext.getInstance().unselectAll();
	    }

}
