/*
 * Loads the source entity's relations for the configured relation and role and shows them in the
 * target browser. When the browser is to be cleared and results shown, it is emptied first; with
 * showRoot (default true) a copy of the entity's handle is added as the root and the relations are
 * appended beneath it. Without showRoot they are shown as new rows or appended with no parent. The
 * server call runs whatever the display settings, and the result always reaches commandFinished,
 * even after a cancel.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public final class ExpandRelation extends DefaultExecutable 
{
    private static Logger log = Logger.getLogger(ExpandRelation.class);
    
    /**
     * available if the entity supports the command's system
     */
    @Override
    public boolean isAvailable(Command command, CommandContext context)
    {
        // The disabled reason is set only for an unsupported system; when the parent refuses, its
        // own handling applies.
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
    
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        String relation = CommandTools.getRelation(context);
        String role = CommandTools.getRole(context);
        
        boolean showRoot = context.getCommandParameter().getBooleanParameter("showRoot", true); 
        
        IBrowser browser = (IBrowser) context.getTargetView(true);
        
        if (context.isClearBrowser() && context.isShowResult())
        {
            browser.show(new EntityHandle[0], context.getResultType(command.getCommandEntityType()), context);
            if (showRoot)
            {
                EntityHandle[] entityHandles = browser.getHandlesForEntity(context.getEntity());
                // A copied handle is added only when the browser has none for the entity, so the
                // root is not inserted twice.
                if (entityHandles.length == 0)
                {
                    EntityHandle entityHandle = EntityHandle.copyHandle(context.getEntityHandle());
                    browser.show(new EntityHandle[] {entityHandle}, context.getResultType(command.getCommandEntityType()), context);
                }
            }
        }
        
        if (log.isDebugEnabled())
        {
            log.debug("Expand " + relation + " " + role);
        }
        
        // Expand attributes come from the browser's root configuration, and the entity is taken
        // from the source handle with an empty dialog.
        RelationListResult relationResult = ServerApi.getClient().getRelations(browser.getRootBrowserConfig().buildExpandAttributes(), command.getCommandEntityType(), context.getCommandParameter().getSourceHandle().getEntity(), role, relation, new Dialog());
        // A cancel during the server call skips the display but still finishes with the fetched
        // result.
        if (! context.isCanceled())
        {
            if (context.isShowResult())
            {
                if (showRoot)
                {
                    // Waits for pending Swing updates so the root shown earlier can be found
                    // before relations are attached to it.
                    SwingThreadRunner.waitForSwingUpdate();
                    EntityHandle[] entityHandles = browser.getHandlesForEntity(context.getEntity());
                    // When no handle for the entity is found, nothing is appended, but the result
                    // count is still reported.
                    if (entityHandles.length > 0)
                    {
                        browser.append(entityHandles[0], relationResult.getValue(), context.getBrowserConfig(command.getCommandEntityType()), context.getTableName(), true);
                    }
                }
                else
                {
                    for (Relation r : relationResult.getValue())
                    {
                    }
                    if (context.isClearBrowser())
                    {
                        // When clearing, the relations replace the browser's contents; otherwise
                        // they are appended with no parent handle under the "default" table name.
                        browser.show(relationResult.getValue(), context.getBrowserConfig(command.getCommandEntityType()), true, false);
                    }
                    else
                    {
                        browser.append(null, relationResult.getValue(), context.getBrowserConfig(command.getCommandEntityType()), "default", true);
                    }
                }
                
                context.showResultCount(relationResult.getValue().length, context.isCloseDialogOnOk());
            }
        }
        
        context.commandFinished(relationResult);
    }
}
