/*
 * Works in two steps: performAction opens the "AddComment" dialog, and its OK button sends each
 * selected entity with the dialog values to the object service UpdateTestStatus.updateTestStatus.
 * Each entity is then refreshed and reported as structurally changed. The same dialog values go
 * with every selected entity.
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

public class UpdateTestStatus extends DefaultExecutable {
    
    @Override
    public void performAction(Command command, CommandContext commandContext) throws CommandException
    {
        showDialogWithEntity(command, commandContext, "AddComment");
    }
    
    @Override
    public void okButtonPressed(Command command, CommandContext commandContext) throws CommandException
    {
        EntityResult result;
        for (EntityHandle entityHandle : commandContext.getEntityHandles()) {
            result =  ServerApi.getClient().callObjectService(EntityResult.class, "UpdateTestStatus.updateTestStatus", entityHandle.getEntity().getType(), entityHandle.getEntity(), new Object[] {commandContext.getDialogValues()});
            // Refresh and structure-change notice are issued per entity, right after that entity's
            // server call.
            CommandTools.forceEntityRefresh(entityHandle.getEntity());
            ServerApi.getClient().getEntityManager().notifyStructureChanged(new Entity[] {entityHandle.getEntity()});
        }      
        // Reached only after every entity is processed; a CommandException from any call leaves
        // the loop early and skips closing the dialog.
        commandContext.closeDialogAndFinish(commandContext.getEntityHandles());
    }
}
