/*
 * performAction empties the target view, then calls the worklist type service with the BASE Root
 * type and a Dialog of the command's type. It shows the returned entities using the browser
 * configuration of the command's entity type.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityListResult;

/**
 * Lists the unread issues in the target browser.
 */
public class QueryUnreadIssues extends DefaultExecutable
{
    @Override
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        // This browser displays the result, while the view from getTargetView is only emptied
        // before the query.
        IBrowser browser = context.getTargetBrowser( true );
        BrowserConfig config = context.getBrowserConfig( command.getCommandEntityType() );
        
        Dialog dialog = new Dialog();
        dialog.setType(command.getCommandEntityType());
        IBrowser targetView = (IBrowser) context.getTargetView(true);
        targetView.show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context);
        
        EntityListResult result = ServerApi.getClient().callTypeService(
                EntityListResult.class,
                config.buildExpandAttributes(),
                "Worklist.queryUnreadIssues",
                EntityType.getInstance("BASE", "Root"),
                dialog
        );
        
        if ( !context.isCanceled() )
        {
            browser.show( EntityHandle.createHandle( result.getValue() ), config, true );
            int found = result.getValue().length;
            context.showResultCount(found, context.isCloseDialogOnOk() );
        }
        // commandFinished receives the found entities whether or not the context was canceled; on
        // cancel only the display and the result count are skipped.
        context.commandFinished(result.getValue());
    }


}
