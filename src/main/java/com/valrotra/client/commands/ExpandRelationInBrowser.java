/*
 * Shows the relations of the selected entity as rows beneath its handle, in the browser that
 * already holds that handle. The relation filter plugin both fetches the relations and filters
 * them, so the plugin controls what is queried and what is displayed. With "clearTable" set, the
 * source handle's existing rows for the table are removed on the Swing thread first. The reported
 * count is the number of relations left after filtering.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Performs 'show relations' for an object.
 */
public final class ExpandRelationInBrowser extends DefaultExecutable 
{
    private static Logger log = Logger.getLogger(ExpandRelationInBrowser.class);

    /**
     * Fetches and filters relations for performAction.
     */
    @CommandPlugin
    public IRelationFilterPlugin plugin;
    
    /**
     * Boolean command parameter, false when absent; when true, old rows under the source handle
     * are removed before appending.
     */
    public static final String CLEAR_TABLE_PARAMETER = "clearTable";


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
     * table result
     */
    @Override
    public void performAction(Command command, final CommandContext context) throws CommandException
    {
        String relation = CommandTools.getRelation(context);
        String role = CommandTools.getRole(context);
        if (log.isDebugEnabled())
        {
            log.debug("Expand in table " + relation + " " + role);
        }

        // The browser is the view owning the context's entity handle, not the command's target
        // view, so rows land next to the clicked entity.
        final IBrowser browser = (IBrowser) context.getEntityHandle().getEntityView();
        if (context.getCommandParameter().getBooleanParameter(CLEAR_TABLE_PARAMETER, false))
        {
            // The removal is queued on the Swing thread rather than run here; performAction does
            // not wait for it.
            SwingThreadRunner.invokeLater(new Runnable(){
                @Override
                public void run()
                {
                    browser.getEntityModel().removeTableHandles(context.getCommandParameter().getSourceHandle(), context.getTableName());    
                }
            });
        }
        
        RelationListResult relationResult = plugin.getRelations(command, context, role, relation, new Dialog(), browser, browser.getRootBrowserConfig().buildExpandAttributes());
        // The filter receives the context entity and the fetched relations, and only its output is
        // appended and counted.
        Relation[] relations = plugin.filterRelations(command, context, context.getEntity(), relationResult.getValue(), role, relation);
        browser.append(context.getCommandParameter().getSourceHandle(), relations, context.getBrowserConfig(command.getCommandEntityType()), context.getTableName(), false);
        
        context.showResultCount(relations.length, context.isCloseDialogOnOk());
        context.commandFinished();
    }
}
