/*
 * Runs another command asynchronously and forwards its outcome. The target command, its context
 * and the method name arrive as parameters of this command, and the method defaults to
 * performAction. While the target runs, a button bar passed through a weak reference is disabled
 * unless disableButtons is false. The completion listener enables it again and then finishes or
 * fails this command's context with the target's error.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IButtonBar;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandListener;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.webservice.CommandException;

import java.lang.ref.WeakReference;

public final class ExecuteCommand extends DefaultExecutable 
{
   public static final String DISABLE_BUTTONS = "disableButtons";
   public static final String IBUTTON_BAR_PARAMETER = "IButtonBar";

   @Override
   public void performAction( Command command, final CommandContext context ) throws CommandException
   {
      CommandParameter cmdParams    = context.getCommandParameter();
      Command          destCommand  = (Command) cmdParams.getParameter( "command" );
      CommandContext   destContext  = (CommandContext) cmdParams.getParameter( "context" );
      String           methodParam  = cmdParams.getParameter( "method", "performAction" );
      final boolean    disableButtons = cmdParams.getBooleanParameter( DISABLE_BUTTONS, true );

      final IButtonBar buttonBar = getButtonBar( command );
      if ( disableButtons && buttonBar != null )
      {
         buttonBar.disableButtons();
      }

      // The listener is the only place that ends this command, so performAction returns with the
      // command still open. For that reason context and the captured flags are final.
      destCommand.execute(methodParam, destContext, true, new CommandListener()
      {
         @Override
         public void commandFinished( Throwable ae )
         {
            if ( disableButtons && buttonBar != null )
            {
               buttonBar.enableButtons();
            }
            if ( ae != null )
            {
               context.commandFailed( ae );
            }
            else
            {
               context.commandFinished();
            }
         }
      });
   }

   @SuppressWarnings("unchecked")
   private IButtonBar getButtonBar(Command command)
   {
      IButtonBar buttonBar = null;
      if ( command.getParameter().hasParameter( IBUTTON_BAR_PARAMETER ) )
      {
         buttonBar = ((WeakReference<IButtonBar>) command.getParameter().getParameter( IBUTTON_BAR_PARAMETER )).get();
      }
      return buttonBar;
   }

   /**
    * The executeCommand command's performAction should not cause a wait cursor to be displayed.
    */
   @Override
   public boolean isShowWaitCursor( CommandContext context, String commandName )
   {
      return false;
   }
}
