/*
 * Re-runs a query stored in the current entity's "Data" attribute. The attribute is parsed into a
 * configuration node that supplies the system, the type, the command name (defaulting to "Query")
 * and the dialog contents. The named command gets the current selection, the loaded dialog and
 * this command's configuration, and is then executed synchronously. Its result value finishes this
 * command; a parse failure marks the command failed and returns without running anything.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

public final class ExecuteSavedQuery extends DefaultExecutable 
{

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        CfgNode node;
        try {
            node = CfgTools.fromString(context.getEntity().getStringAttribute("Data"));
        } catch(CfgException ex) {
            context.commandFailed(ex);
            return;
        }
        String system = node.getAttribute("system");
        String type = node.getAttribute("type");
        String commandString = node.getAttribute("command");
        if (commandString == null)
            commandString = "Query";
        // The command is looked up for the current perspective, so the same saved data can resolve
        // to different commands in different perspectives.
        Command query = CommandFactory.getInstance().get(commandString, system, type, context.getPerspectiveName());
        query.getParameter().setSourceHandles(context.getCommandParameter().getSelection());
        Dialog d = new Dialog();
        // The dialog is loaded from the same node that supplied system, type and command, so those
        // entries sit beside the dialog contents in one configuration.
        d.load(node);
        query.getParameter().setParameter("dialog", d);
        // copy the configuration
        query.getConfiguration().fillParameter(context.getCommandConfiguration());
        // The nested command is executed directly and its value becomes this command's result.
        context.commandFinished(query.execute().getValue());
    }
    
    @Override
    public boolean isShowWaitCursor(CommandContext context, String commandName)
    {
        // This command never requests a wait cursor.
        return false;
    }
}
