/*
 * Opens a dialog named AddComment. On OK, it applies the same dialog values to every entity handle
 * in the context through the UpdateDocumentationStatus.updateDocumentationStatus service, then
 * finishes with those handles.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;

public class UpdateDocumentationStatus extends DefaultExecutable {

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        showDialogWithEntity(command, context, "AddComment");
    }

    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {
        // Each entity is refreshed and announced right after its own call. A failing call throws
        // out of the loop, leaving earlier entities updated and the dialog open.
        for (EntityHandle entityHandle: context.getEntityHandles()){
            EntityResult result = ServerApi.getClient().callObjectService(EntityResult.class,
                "UpdateDocumentationStatus.updateDocumentationStatus",
                entityHandle.getEntity().getType(),
                entityHandle.getEntity(),
                new Object[] { context.getDialogValues() });
            CommandTools.forceEntityRefresh(entityHandle.getEntity());
            ServerApi.getClient().getEntityManager().notifyStructureChanged( new Entity[] { entityHandle.getEntity() });
        }
        // The handles, not the service results, are passed on as the command result.
        context.closeDialogAndFinish(context.getEntityHandles());
    }

}
