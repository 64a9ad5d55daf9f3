/*
 * Fetches history for the command through the IHistory plugin, asks the same plugin to turn the
 * result into a relation structure, and shows that structure in the target history view together
 * with the command and the plugin. A missing plugin or a null result ends in a CommandException
 * instead of finishing.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IHistoryView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IHistory;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Show the history of a command's entity in the history view
 *
 */
public final class ShowHistory extends DefaultExecutable
{
    private static Logger log = Logger.getLogger( ShowHistory.class );
    /**
     * Without a configured plugin, performAction throws with the command's entity type in the
     * message.
     */
    @CommandPlugin
    public IHistory plugin;
    @Override
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        // The view is shown before the plugin checks, so it becomes visible even when the command
        // then fails.
        IHistoryView historyView = (IHistoryView)context.getTargetView( true );
        if(plugin == null) {
            throw new CommandException("No IHistory plugin found for " + command.getCommandEntityType());
        }
        EntityListResult result = plugin.getHistory( command );
        // A null result clears any earlier history from the view, and the translated text becomes
        // the exception message.
        if( result == null) {
            historyView.clear();
            //just for Display
            throw new CommandException( Translations.get( "No history available." ) );
        }
        Relation[] structureRelation = plugin.getHistoryStructure( command, result.getValue() );
        historyView.show( structureRelation, command, plugin );
        context.commandFinished();
    }
}
