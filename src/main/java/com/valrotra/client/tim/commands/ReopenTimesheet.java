/*
 * Calls the TimesheetWorkflow.reopen object service once for each selected handle, each time with
 * that entity, its type and a new empty Dialog, and finishes the command after the last call.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.EntityResult;

/**
 * Opens the selected timesheets for editing again.
 */
public class ReopenTimesheet extends DefaultExecutable
{

    @Override
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        // Calls run one after another in the order getEntityHandles returns the handles, and no
        // result is collected.
        for ( EntityHandle entityHandle : context.getEntityHandles() ) {
            EntityResult result = ServerApi.getClient().callObjectService(EntityResult.class, "TimesheetWorkflow.reopen", entityHandle.getEntity().getType(), entityHandle.getEntity(), new Dialog());
        }
        context.commandFinished();
    }

}
