/*
 * Appends a collapsible header row to the browser holding the context's entity, using the browser
 * configuration for the command's entity type and the context's table name, then finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

/**
 * Add a new header row to a table
 *
 */
public final class ShowCollapsableHeader extends DefaultExecutable
{
    private static Logger log = Logger.getLogger( ShowCollapsableHeader.class );

    @Override
    public void performAction( final Command command, final CommandContext context ) throws CommandException
    {
        // The cast requires the entity view to be an IBrowser; any other view raises
        // ClassCastException.
        IBrowser browser =(IBrowser)context.getEntityHandle().getEntityView();
        browser.appendCollapsableHeader( context.getEntityHandle(), context.getBrowserConfig( command.getCommandEntityType() ), context.getTableName() );
        context.commandFinished();
    }
}
