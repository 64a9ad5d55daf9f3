/*
 * Reloads the desktop configuration for the perspective named by the "perspective" parameter, or
 * for the current perspective when none is given.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.webservice.CommandException;

public final class ReloadClientConfiguration extends DefaultExecutable {

   public void performAction(Command command, CommandContext context) throws CommandException {

      // The perspective is captured before the reload so the failure path can still reach it.
      IPerspective perspective = context.getCurrentPerspective();
      CommandParameter parameter = context.getCommandParameter();
      Application application = Application.instance();
      String perspectiveName = parameter.getParameter("perspective", application.getCurrentPerspectiveName());

      try {
         application.reloadDesktopConfiguration(perspectiveName);
      } catch(Throwable e) {
         // Any Throwable, including errors, makes the method call activate(null) on the earlier
         // perspective and then rethrow it wrapped in a CommandException.
         perspective.activate(null);
         throw new CommandException(e);
      }
      context.commandFinished();
   }
}
