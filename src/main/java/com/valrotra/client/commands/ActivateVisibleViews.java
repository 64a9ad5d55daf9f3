/*
 * Activates the views of the application's current perspective, then finishes the command whether
 * or not a perspective is current.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * This command activates the views of the current perspective,
 * if there is one.
 * 
 */
public final class ActivateVisibleViews extends DefaultExecutable {

   @Override
   public void performAction(Command command, CommandContext context)
      throws CommandException {
      IPerspective currentPerspective = Application.instance().getCurrentPerspective();
      if (currentPerspective != null) {
         ViewUtils.activateViews(currentPerspective);
      }
      context.commandFinished();
   }

}
