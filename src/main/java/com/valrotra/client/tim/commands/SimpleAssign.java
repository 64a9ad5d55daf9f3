/*
 * Assigns selected items through the Assign.assign object service, using values from an Assign
 * dialog. performAction opens the dialog for the Issue type. okButtonPressed then calls the
 * service once for each entity in the multi-selection, passing the same dialog values, and
 * refreshes the context entity afterwards.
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
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

import java.util.List;

public class SimpleAssign extends DefaultExecutable {
    
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        showDialogWithEntity(command, context, "Assign", EntityType.getInstance("BASE", "Issue"), new Dialog());
    }
    
    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {
        // The command is marked cancelled before throwing, here and for any selection handle
        // without an entity.
        if (context.getEntity() == null) {
            context.commandCanceled();
            throw new CommandException("No item selected (itemWorkflow == true)");
        }
        EntityResult result;
        ClientIDAttribute id = null;
        // The cast assumes the selection is an EntitySelection.
        EntitySelection sel = ((EntitySelection) context.getCommandParameter().getSelection());
        List<EntityHandle> list = sel.getMultiSelectionList();
        for (EntityHandle cur : list) {
            if (cur.getEntity() == null) {
                context.commandCanceled();
                throw new CommandException("No item selected (itemWorkflow == true)");
            }
            id = cur.getEntity().getID();
            // Entities without an ID are skipped without notice, and the service result is not
            // used.
            if (id != null) {
                result = ServerApi.getClient().callObjectService( EntityResult.class, "Assign.assign", command.getCommandEntityType(), cur.getEntity(), new Object[]{context.getDialogValues()});
            }
        }
        // id holds only the last entity's ID, so the refresh depends on the last entry in the
        // list. An empty list leaves it null and skips the refresh.
        if (id != null) {
            CommandTools.forceEntityRefresh(context.getEntity());
        }
        context.closeDialogAndFinish(null);
    }
}
