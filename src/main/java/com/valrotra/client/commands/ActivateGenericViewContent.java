/*
 * Activates the view content passed in the "genericPanel" command parameter, using the current
 * command and context, then reports the command finished.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IGenericViewContent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * Activates the generic view content given as the
 * <code>genericPanel</code> command parameter.
 * 
 */
public final class ActivateGenericViewContent extends DefaultExecutable {

   @Override
   public void performAction(Command command, CommandContext context)
      throws CommandException {
      IGenericViewContent content =
         (IGenericViewContent) context.getCommandParameter().getParameter("genericPanel");
      // The parameter is cast, so it must hold an IGenericViewContent; activation runs before
      // finishing.
      content.activate(command, context);
      context.commandFinished();
   }
}
