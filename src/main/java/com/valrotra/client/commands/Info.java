package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IInfoView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * The InfoAction is a framework command to fill the info view.
 */
public final class Info extends DefaultExecutable
{
   public void performAction(Command command, CommandContext context) throws CommandException
   {
      // get target view (create it if necessary)
      IInfoView view = (IInfoView)context.getTargetView(IInfoView.class, true);

      // The last argument of showInfo is passed as true.
      Summary.showInfo(command, context, view, true);
      
      // The command finishes in every case, since showInfo is the only call that can throw.
      context.commandFinished();
   }
}
