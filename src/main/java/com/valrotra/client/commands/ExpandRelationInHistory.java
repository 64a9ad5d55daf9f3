/*
 * Fetches the source entity's relations for the configured relation and role and hands them to the
 * history view. Expand attributes come from the root configuration of the browser holding the
 * entity handle, while the results go to the target view, which must be an IHistoryView. A null
 * result clears the view and fails the command with a translated message.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IHistoryView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.translator.Translations;

/**
 * Performs 'show relations' for an object and shows them in the history view.
 */
public final class ExpandRelationInHistory extends DefaultExecutable 
{
    /**
     * available if the entity supports the command's system
     */
    @Override
    public boolean isAvailable(Command command, CommandContext context)
    {
        if (! super.isAvailable(command, context))
        {
            return false;
        }
        
        if (context.getEntity().isSupportedSystem(command.getCommandEntityType().getSystem()))
        {
            return true;
        }
        else
        {
            context.getCommandConfiguration().setDisabledReason(Translations.get("command.ExpandRelationTreeInBrowser.disabled.reason"));
            return false;
        }
    }
    
    /**
     * history view result
     */
    @Override
    public void performAction(Command command, final CommandContext context) throws CommandException
    {
        String relation = CommandTools.getRelation(context);
        String role = CommandTools.getRole(context);

        // If the target view is not a history view, the cast throws ClassCastException before any
        // server call.
        IHistoryView historyView = (IHistoryView) context.getTargetView(true);
        IBrowser browser = (IBrowser) context.getEntityHandle().getEntityView();
        
        RelationListResult result = ServerApi.getClient().getRelations(browser.getRootBrowserConfig().buildExpandAttributes(), command.getCommandEntityType(), context.getCommandParameter().getSourceHandle().getEntity(), role, relation, new Dialog());
        
        // The view is cleared before failing, so entries from an earlier entity do not stay
        // visible under the error.
        if (result==null) {
            historyView.clear();
            throw new CommandException(Translations.get("No history available."));
        }        

        Relation[] relations = result.getValue();
        historyView.show(relations, command, null);

        context.commandFinished();
    }
}
