/*
 * Queries entities of the command's entity type through a type service and lists them in the
 * target browser. performAction builds a query Dialog of that type, copies the release list from
 * the calling dialog when one is present, empties the target view, then runs performQuery and
 * hands the entities to showResult. Subclasses can override getServerCommand, showResult or
 * performQuery to change the service that is called or the way results are shown.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.EntityListResult;

import org.apache.log4j.Logger;

public class QueryProductModule extends DefaultExecutable
{
    private static Logger log = Logger.getLogger( QueryProductModule.class );

    /**
     * The "serverCommand" parameter of the command selects the type service; without it,
     * "EAService.query" is used.
     */
    protected String getServerCommand(CommandContext context) {
        return context.getParameter("serverCommand", "EAService.query");
    }

    @Override
    public void performAction( Command command, final CommandContext context ) throws CommandException
    {
        BrowserConfig config = context.getBrowserConfig( command.getCommandEntityType() );

        Dialog dialog = new Dialog();
        dialog.setType(command.getCommandEntityType());
        IDialogInfo info = (IDialogInfo) command.getParameter().getParameter( "IDialogInfo" );
        // The ReleaseList filter is added only when dialog info exists and its dialog has a BASE
        // FixedInReleaseList attribute; otherwise the query is not restricted by release.
        if (info != null && info.getDialog().getAttribute("FixedInReleaseList", "BASE") != null) {
            dialog.setAttribute("ReleaseList", info.getDialog().getAttribute("FixedInReleaseList", "BASE").getValue());
        }

        IBrowser targetView = (IBrowser) context.getTargetView(true);
        // An empty handle array is shown in the target view before the server call starts.
        targetView.show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context);

        EntityListResult result = performQuery(config.buildExpandAttributes(), command, context, dialog, Integer.MAX_VALUE );
        Entity[] foundEntities = result.getValue();
        
        if(!context.isCanceled()) {
            showResult(command, context, foundEntities, dialog);
            int found = foundEntities.length;
            context.showResultCount(found, context.isCloseDialogOnOk());
        } else {
            // The result is read before the cancel check, so even a canceled run passes the found
            // entities to commandFinished.
            context.commandFinished(foundEntities);
        }
    }
    
    protected EntityHandle[] showResult(Command command, CommandContext context, Entity[] foundEntities, Dialog dialog) {
        return showInBrowser(foundEntities, context, command);
    }

    protected EntityListResult performQuery( ExpandAttributes attributes, Command command, CommandContext context, Dialog dialog, int max ) throws CommandException
    {
        return ServerApi.getClient().callTypeService(
                EntityListResult.class,
                attributes,
                getServerCommand(context),
                command.getCommandEntityType(),
                dialog
                        );
    }
}
