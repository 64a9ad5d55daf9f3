/*
 * On performAction, opens a dialog named after the configurable service. On OK, it calls that
 * service on the current entity with the dialog values, then closes the dialog and finishes.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityListResult;

public class Subscribe extends DefaultExecutable {
    
    /**
     * Optional plugin value, Subscribe.subscribe by default. It is used both as the dialog name
     * and as the service name, so changing it changes both.
     */
    @CommandPlugin(required = false)
    public String serviceName = "Subscribe.subscribe";
 
    @Override
    public void performAction( Command command, CommandContext context ) throws CommandException {
        showDialogWithEntity(command, context, serviceName);
    }
    
    
    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {
        // The service result is not used; only the call's side effects matter.
        EntityListResult result = ServerApi.getClient().callObjectService( EntityListResult.class, serviceName, command.getCommandEntityType(), context.getEntity(), new Object[]{context.getDialogValues()});
        context.closeDialog();
        context.commandFinished();
    }
}
