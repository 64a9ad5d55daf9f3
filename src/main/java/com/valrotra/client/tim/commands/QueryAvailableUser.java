/*
 * Asks the server which users are available for the entity selected in the calling dialog.
 * performAction reads the dialog info from the command parameter and passes its selected entity to
 * performQuery, which calls the object service with that entity and its type. The found entities
 * and their count are then shown, or the command finishes with null if the context was canceled.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityListResult;

import org.apache.log4j.Logger;

/**
 * Queries the users available for the entity selected in the calling dialog and shows them in a browser.
 */
public class QueryAvailableUser extends DefaultExecutable
{
    private static Logger log = Logger.getLogger( QueryAvailableUser.class );

    @Override
    public void performAction( Command command, final CommandContext context ) throws CommandException
    {
        IDialogInfo info = (IDialogInfo) context.getCommandParameter().getParameter( "IDialogInfo" );

        EntityListResult result = performQuery( command, context, info.getSelectedHandle().getEntity() );
        // Cancellation is checked only after the server call returns, so a canceled run drops the
        // result instead of showing it.
        if(!context.isCanceled()) {
            Entity[] foundEntities = result.getValue();
            showInBrowser( foundEntities, context, command );
            int found = foundEntities.length;
            context.showResultCount(found, context.isCloseDialogOnOk());
        } else {
            context.commandFinished(null);
        }
    }

    protected EntityListResult performQuery( Command command, CommandContext context, Entity id ) throws CommandException
    {
        return ServerApi.getClient().callObjectService(EntityListResult.class, "QueryAvailableUser.queryAvailableUser", id.getType(), id);
    }
}
