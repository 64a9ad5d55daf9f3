/*
 * Hides the target floating view only if the plugin allows it. In that case the plugin is told
 * before, all forms in the view are aborted, the view is hidden, and the plugin is told after. The
 * command finishes whether or not the view was hidden.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IFloatingView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IHideFloatingView;
import com.valrotra.client.webservice.CommandException;

public class HideFloatingView extends DefaultExecutable
{
   @CommandPlugin
   public IHideFloatingView plugin;

   public void performAction(Command command, CommandContext context) throws CommandException
   {
      IFloatingView view = context.getTargetView(IFloatingView.class, false);
      if (plugin.mayHideView(command, context, view))
      {
         plugin.viewWillBeHidden(command, context, view);
         ViewUtils.abortAllForms(view);
         view.hide();
         plugin.viewHidden(command, context, view);
      }
      context.commandFinished();
   }

}
