/*
 * Opens the UpdateComment dialog, and on OK sends the dialog values to the
 * UpdateComment.UpdateComment service on the current entity. When the entity is shown in a
 * browser, the returned entity is appended under the current handle with that handle's browser
 * configuration. The command then refreshes and reports a structure change for the entity and
 * finishes with the returned entity.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;

public class UpdateComment extends DefaultExecutable {
    
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        showDialogWithEntity(command, context, "UpdateComment");
    }
    
    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {
        EntityResult result = ServerApi.getClient().callObjectService( EntityResult.class, "UpdateComment.UpdateComment", context.getEntity().getType(), context.getEntity(), new Object[]{context.getDialogValues()});
        // Only browser views get the new row; other views are left as they are.
        if (context.getEntityHandle().getEntityView() instanceof IBrowser) {
            IBrowser browser = ((IBrowser)context.getEntityHandle().getEntityView());
            browser.append(context.getEntityHandle(), new EntityHandle(result.getValue()), browser.getBrowserConfigForHandle(context.getEntityHandle()), "default");
        }
        // The refresh and notification happen whether or not a browser was updated.
        CommandTools.forceEntityRefresh(context.getEntityHandle().getEntity());
        ServerApi.getClient().getEntityManager().notifyStructureChanged(new Entity[]{context.getEntityHandle().getEntity()});
        context.closeDialogAndFinish(result.getValue());
    }
}
