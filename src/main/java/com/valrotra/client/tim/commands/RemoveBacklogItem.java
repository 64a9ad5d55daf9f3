/*
 * Removes the selected issues from a backlog with a single server call. Only handles whose entity
 * type name is "Issue" are collected by ID, and other selected entities are skipped. The ID list
 * is sent with an empty Dialog to the backlog type service.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.RelationListResult;

import java.util.ArrayList;

public final class RemoveBacklogItem extends DefaultExecutable {

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {

        ArrayList<ClientIDAttribute> issuesToRemove = new ArrayList<ClientIDAttribute>();
        
        // An empty selection still leads to the server call, with an empty ID list.
        for ( EntityHandle entityHandle : context.getEntityHandles() ) {
            if (entityHandle.getEntity().getType().getType().equals("Issue")) {
                issuesToRemove.add(entityHandle.getEntity().getID());
            }
        }
        
        RelationListResult result = ServerApi.getClient().callTypeService(
            RelationListResult.class,
            "Backlog.removeBacklogItems",
            command.getCommandEntityType(),
            issuesToRemove,
            new Dialog());
        
        // Pending Swing updates are waited for before the command reports that it has finished.
        SwingThreadRunner.waitForSwingUpdate();
        
        context.commandFinished();
    }
}
