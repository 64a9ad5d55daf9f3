/*
 * Expands the source entity's relations several levels deep in one server call and appends the
 * returned tree under the source handle in its browser. Command parameters supply the depth
 * ("level", default 3) and the recursion stop ("abortOnRecursion", default "true"). They also
 * decide whether existing children are removed first ("clearStructure", default true) and which
 * attributes to fetch (the "expand" node). The recursion flag reaches the server as a dialog
 * attribute.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Expands a tree in a browser table. The expand can be done until a certain level.
 */
public final class ExpandRelationTreeInBrowser extends DefaultExecutable 
{
    private static Logger log = Logger.getLogger(ExpandRelationTreeInBrowser.class);
    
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
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        String relation = CommandTools.getRelation(context);
        String role = CommandTools.getRole(context);
        String levelString = context.getCommandParameter().getParameter("level", "3");
        String abortOnRecursion = context.getCommandParameter().getParameter("abortOnRecursion", "true");
        
        // A non-numeric level throws NumberFormatException here, before anything is removed from
        // the browser.
        int level = Integer.parseInt(levelString);
        IBrowser browser = (IBrowser) context.getEntityHandle().getEntityView();
        EntityHandle rootHandle = context.getCommandParameter().getSourceHandle();
        boolean deleteChildStructure = context.getCommandParameter().getBooleanParameter("clearStructure", true);
        if (log.isDebugEnabled())
        {
            log.debug("Expand in table " + relation + " " + role);
        }

        if (deleteChildStructure)
        {
            // The children are removed before the server call, so a failing call leaves the root
            // without its previous sub-structure.
            browser.removeSubStructure(rootHandle);
        }

        List<AttributeKey> attributes = new ArrayList<AttributeKey>();
        // Each "attribute" child of the "expand" node adds one key; with no node the array is
        // empty, unlike the other expand commands that use the browser's root configuration.
        CfgNode expandAttributes = (CfgNode)context.getCommandParameter().getParameter("expand");
        if (expandAttributes != null)
        {
            CfgNode[] attributeNodes = expandAttributes.getChildren("attribute");
            for (CfgNode attributeNode : attributeNodes)
            {
                attributes.add(AttributeKey.getAttributeKey(attributeNode));
            }
        }
        
        AttributeKey[] expand = attributes.toArray(new AttributeKey[]{});
        Dialog dialog = new Dialog();
        // The flag is passed as the raw string, for example "false", under the name
        // "abortOnRecursion" with type code "MP".
        dialog.addAttribute(new Attribute("abortOnRecursion", "MP", abortOnRecursion));
        RelationListResult result = ServerApi.getClient().getRelations(command.getCommandEntityType(), 
            context.getCommandParameter().getSourceHandle().getEntity(), role, relation, dialog, expand, level);

        addNodes(browser, rootHandle, result.getValue(), context, command);
        
        context.commandFinished();
    }

    /**
     * Appends the whole returned relation array in one call under the root handle, using the
     * browser configuration for the command's entity type and the context's table name.
     */
    private void addNodes(IBrowser target, EntityHandle rootHandle, Relation[] nodes, CommandContext context, Command command)
    {
        target.append(rootHandle, nodes, context.getBrowserConfig(command.getCommandEntityType()), context.getTableName(), true);
    }
}
