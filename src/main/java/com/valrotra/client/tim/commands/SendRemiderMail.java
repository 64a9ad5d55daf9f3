/*
 * Opens a dialog for the selected entities. On confirmation, it calls the SendRemiderMail.send
 * object service once per selected entity with the same dialog values, then closes the dialog with
 * a null result.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;

public class SendRemiderMail extends DefaultExecutable
{
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        showDialogWithEntity(command, context, "SendRemiderMail.send");
    }

    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {
        
        for ( EntityHandle entityHandle : context.getEntityHandles() ) {
            // No result type is requested, and the return value is not kept.
            ServerApi.getClient().callObjectService(null, "SendRemiderMail.send", entityHandle.getEntity().getType(), entityHandle.getEntity(), context.getDialogValues());
        }
        context.closeDialogAndFinish(null); 
        
    }

}
