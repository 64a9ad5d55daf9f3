/*
 * Runs the command named by the "command" parameter on the relation of the current entity handle,
 * wrapped in a new EntityHandle. isAvailable is false when there is no relation or the command
 * cannot be loaded; otherwise it defers to that command's own availability. performAction runs the
 * command and finishes with its result value.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;

public class ExecuteCommandWithSelectedRelation extends DefaultExecutable
{
   @Override
   public boolean isAvailable( Command command, CommandContext context )
   {
      if ( !super.isAvailable( command, context ) )
      {
         return false;
      }
      if ( context.getEntityHandle().getRelation() == null )
      {
         return false;
      }

      Command c = null;
      try
      {
         c = CommandTools.loadCommandFromParameter( context, "command" );
      }
      catch ( CommandException e )
      {
         return false;
      }
      // The loaded command receives the relation handle before its availability is checked, so the
      // answer reflects the relation rather than the original entity.
      c.getParameter( new EntityHandle(context.getEntityHandle().getRelation() ) );
      return c.isAvailable();
   }
   @Override
   public void performAction( Command command, CommandContext context ) throws CommandException
   {
      Command c = CommandTools.loadCommandFromParameter( context, "command" );
      c.getParameter( new EntityHandle(context.getEntityHandle().getRelation() ) );
      // execute is called without a listener, and its result's value becomes this command's
      // result.
      context.commandFinished( c.execute().getValue() );
   }
   @Override
   public boolean isShowWaitCursor( CommandContext context, String commandName )
   {
      return false;
   }
}
