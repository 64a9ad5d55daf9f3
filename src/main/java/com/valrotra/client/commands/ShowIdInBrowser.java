/*
 * Loads an entity by the id in the command, optionally switches to a target perspective first, and
 * then runs a nested "ShowLinkInBrowser" command whose action is ShowCommand. ShowCommand shows
 * the entity in a browser and, when selectEntity is set, selects its first handle. Any exception
 * on the way, including one from the nested command, is wrapped in a CommandException.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgNode;

public class ShowIdInBrowser extends DefaultExecutable
{

        /**
         * Null keeps the current perspective; a name switches to it unless the plugin vetoes.
         */
        @CommandPlugin(defaultValue = "null", required=false)
        public String targetPerspective = null;
        
        @CommandPlugin(required=false, defaultValue = "false")
        public Boolean selectEntity = false;
        
        /**
         * The default plugin allows every perspective and ignores configuration; a configured
         * plugin can veto the switch.
         */
        @CommandPlugin(required=false)
        IShowIdInBrowserPlugin plugin = new IShowIdInBrowserPlugin()
        {
            
            @Override
            public boolean mayActivatePerspective( String perspectiveName )
            {
                return true;
            }

            @Override
            public void configure( CfgNode node, CommandKey key )
            {                
            }
        };
        
    
        public void performAction( Command command, CommandContext context ) throws CommandException
        {
            try
            {
                final Entity entityResult = CheckAndExecuteStartParameter.getEntityById( command);
                // The job is marked not busy across the possible perspective switch and busy again
                // at the next setBusy call.
                context.getJob().setBusy( false );
                // A switch happens only when a target is set and differs from the current
                // perspective name.
                if(targetPerspective != null && !targetPerspective.equals( Application.instance().getCurrentPerspectiveName()))
                {
                    if(!plugin.mayActivatePerspective( targetPerspective ))
                    {
                        // A veto cancels the command rather than finishing it, and nothing is
                        // shown.
                        context.commandCanceled();
                        return;
                    }
                    CheckAndExecuteStartParameter.changeToPerspective( targetPerspective );
                    
                }
                context.getJob().setBusy( true );
                Command showCommand = CommandFactory.createCommand( "ShowLinkInBrowser", new ShowCommand( entityResult ) );
                // The nested command is sent to the same target as this command.
                showCommand.getConfiguration().setTargetDescription( command.getConfiguration().getTargetDescription() );
                CommandTools.setResultType(showCommand, entityResult.getType() );
                // The nested command's result is read before this command finishes; an exception
                // from it reaches the catch below.
                showCommand.execute().getValue();
                context.commandFinished();
               
            }
            catch( Exception e )
            {
                throw new CommandException( e );
            }
        }

        /**
         * An inner, non-static class, so its action reads the enclosing command's selectEntity.
         */
        public class ShowCommand extends DefaultExecutable
        {
            private Entity entityResult;

            public ShowCommand( Entity entityResult)
            {
                this.entityResult = entityResult;
            }

            @Override
            public void performAction( Command command, CommandContext context ) throws CommandException
            {
                EntityHandle[] entityHandles = showInBrowser( entityResult, context, command );
                // Selection happens only when at least one handle was shown and selectEntity is
                // true; the first handle wins.
                if(entityHandles.length > 0 && selectEntity)
                {
                    // The old selection and pending on-activate-once commands are cleared before
                    // the new handle is selected with the browser shown.
                    context.getTargetBrowser( false ).setSelection( null, false );
                    context.getTargetBrowser( false ).setOnActivateOnceCommands( new Command[0] );
                    context.getTargetBrowser( true ).setSelection( entityHandles[0], false );
                    context.getTargetBrowser( false ).setDisplay( null );// dont update
                }
                context.commandFinished();
            }
        }
}
