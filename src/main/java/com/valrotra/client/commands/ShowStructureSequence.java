/*
 * Shows the context's entity handles in the target browser, then gathers every handle the browser
 * now displays for those entities. Each command from the "commands" parameter runs with that
 * selection as its source handles. One command failing is logged and does not stop the rest.
 */
package com.valrotra.client.commands;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * execute commands onto a structure (if a new structure is loaded)
 * execute commands on click into structure reload
 *
 */
public final class ShowStructureSequence extends DefaultExecutable
{
    private static Logger log = Logger.getLogger( ShowStructureSequence.class );

    @Override
    public void performAction( final Command command, final CommandContext context ) throws CommandException
    {
        IBrowser browser = context.getTargetBrowser( true );
        if( browser == null )
        {
            // Without a target browser nothing is shown and no listed command runs.
            throw new CommandException( "target browser not configured properly" );
        }
        EntityHandle[] handles;
        
        // The browser gets copies, while the loop below reads the context's original handles to
        // find their entities.
        handles = EntityHandle.copyHandles( context.getEntityHandles() );
        // The browser configuration is chosen by the type of the context's entity.
        browser.show( handles, context.getBrowserConfig( context.getEntity().getType() ), context.isClearBrowser() );
        // Waiting for the Swing update lets the browser finish showing before its handles are
        // looked up.
        SwingThreadRunner.waitForSwingUpdate();
        List<EntityHandle> newHandles = new ArrayList<EntityHandle>();
        for( int i = 0; i < context.getEntityHandles().length; i++ )
        {
            EntityHandle entityHandle = context.getEntityHandles()[i];
            // One entity may be displayed by several handles and all are kept; two entities shown
            // twice each give four handles.
            newHandles.addAll( Arrays.asList( browser.getHandlesForEntity( entityHandle.getEntity() ) ) );
        }
        EntityHandle[] displayedHandles = newHandles.toArray( new EntityHandle[0] );
        // The first displayed handle becomes the lead of the selection.
        EntitySelection selection = new EntitySelection( displayedHandles, displayedHandles[0] );

        CfgNode commandsParameter = (CfgNode) command.getParameter().getParameter( "commands" );

        Command[] commands = CommandElementLoader.loadCommands( commandsParameter, "", "command" );
        // Listed commands without their own destination go to this command's target.
        CommandElementLoader.setDestinationIfNotSet( commands, context.getCommandConfiguration().getTargetDescription() );

        for( Command cmd : commands )
        {
            cmd.getParameter().setSourceHandles( selection );

            try
            {
                // Commands run one after another, each result read before the next starts.
                cmd.execute().getValue();
            }
            catch( Exception e )
            {
                // The error is logged and the loop goes on with the next command.
                log.error( e.getMessage(), e );
            }
        }

        context.commandFinished();
    }
}
