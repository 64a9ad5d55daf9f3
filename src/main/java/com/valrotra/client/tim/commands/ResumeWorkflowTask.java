/*
 * Resumes the workflow of the context's entity on the server and then updates the client's copy.
 * After the Workflow.resume call, the entity is forced to refresh and the entity manager is told
 * that the returned entity's structure changed.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;

public class ResumeWorkflowTask extends DefaultExecutable
{

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {

        // The string "null" is passed as an argument, not a null reference.
        EntityResult result = ServerApi.getClient().callObjectService(EntityResult.class, "Workflow.resume",
            context.getEntity().getType(), context.getEntity(), "null", new Dialog());
        CommandTools.forceEntityRefresh(context.getEntity());
        ServerApi.getClient().getEntityManager().notifyStructureChanged(new Entity[] {result.getValue()});
        context.commandFinished();
    }

}
