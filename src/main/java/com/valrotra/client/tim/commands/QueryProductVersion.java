/*
 * Lists product versions in the target browser, optionally narrowed to one version status. The
 * selection field drives both the status widget and the query. performAction makes the command the
 * widget's change listener, builds a query Dialog and empties the view. It then calls performQuery
 * with the ID of the entity selected in the calling dialog, and shows the result through
 * showResult unless the context was canceled.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tim.widgets.ProductVersionStatusWidget;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.EntityListResult;

import org.apache.log4j.Logger;

public class QueryProductVersion extends DefaultExecutable
{
    private static Logger log = Logger.getLogger( QueryProductVersion.class );

    /**
     * Version status to list. "ALL" adds no status or project restriction to the query Dialog.
     */
    @CommandPlugin
    public String selection = "ALL";
    
    protected String getServerCommand(CommandContext context) {
        return context.getParameter("serverCommand", "EAService.query");
    }
    
    @Override
    public void performAction( Command command, final CommandContext context ) throws CommandException
    {
        IDialogInfo info = (IDialogInfo) context.getCommandParameter().getParameter( "IDialogInfo" );
        
        BrowserConfig config = context.getBrowserConfig( command.getCommandEntityType() );

        Dialog dialog = new Dialog();
        
        IBrowser targetView = (IBrowser) context.getTargetView(true);
        ProductVersionStatusWidget widget = (ProductVersionStatusWidget) WidgetFactory.instance().getWidgetByName(targetView, "productversionstatus", ProductVersionStatusWidget.class);
        // The widget is looked up by name in the target view and may be absent, in which case no
        // listener or selection is set on it.
        if (widget != null) {
            widget.setChangeListener(command);
            widget.setSelection(selection);
        }
        
        dialog.setType(command.getCommandEntityType());
        // For example, a null or "ALL" selection leaves the Dialog with only its type, while
        // "OPEN" adds VersionStatus "OPEN" and the session's ProjectName, which defaults to an
        // empty string.
        if (selection != null && !selection.equals("ALL") ) {
            dialog.setAttribute("VersionStatus", selection);

            //restrict query to current project
            dialog.setAttribute("ProjectName", Application.instance().getClientSessionData().getSessionParameter("${ProjectName}", ""));
        }

        targetView.show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context);

        // Without a selected handle the ID sent is null. The raw selection string goes to the
        // service alongside the Dialog.
        EntityListResult result = performQuery(config.buildExpandAttributes(), command, context, dialog, info.getSelectedHandle() != null ? info.getSelectedHandle().getEntity().getID() : null, selection );
        if(!context.isCanceled()) {
            Entity[] foundEntities = result.getValue();
            showResult(command, context, foundEntities, dialog);
            int found = foundEntities.length;
            context.showResultCount(found, context.isCloseDialogOnOk());
        } else {
            context.commandFinished(null);
        }
    }
    
    protected EntityHandle[] showResult(Command command, CommandContext context, Entity[] foundEntities, Dialog dialog) {
        return showInBrowser(foundEntities, context, command);
    }

    protected EntityListResult performQuery( ExpandAttributes attributes, Command command, CommandContext context, Dialog dialog, ClientIDAttribute id, String selection) throws CommandException
    {
        return ServerApi.getClient().callTypeService(
                EntityListResult.class,
                attributes,
                "GetProductVersions.getProductVersions",
                command.getCommandEntityType(),
                id,
                selection,
                dialog
                        );
    }
}
