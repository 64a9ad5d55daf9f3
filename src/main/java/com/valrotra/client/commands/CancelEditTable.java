/*
 * Leaves edit-table mode in the target browser. isAvailable allows the command only when the base
 * checks pass, the context's perspective has the target registered, and the target browser exists
 * and is in edit-table mode. It records a translated disabled reason only in that last case.
 * performAction cancels when ensureTargetBrowserEditModeIsClosed returns false; otherwise it
 * re-evaluates command enablement and finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

public final class CancelEditTable extends DefaultExecutable {

   public CancelEditTable() {
   }

   @Override
   public boolean isAvailable(Command command,CommandContext context) {
      if (!super.isAvailable(command, context)) {
         return false;
      }
      // A missing perspective or unregistered target disables the command without setting a
      // disabled reason.
      if ((context.getPerspective() == null) || !context.getPerspective().isRegistered(context.getCommandConfiguration().getTargetDescription())) {
         return false;
      }
      IBrowser view = context.getTargetBrowser(false);

      if (view == null || !view.isEditTableMode()) {
         context.getCommandConfiguration().setDisabledReason(Translations.get("command.CancelEditTable.disabled.reason"));
         return false;
      }

      return true;
   }

   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
      if (!ensureTargetBrowserEditModeIsClosed(command, context, false)) {
         context.commandCanceled();
         return;
      }

      context.getTargetBrowser(true);

      // Edit mode has ended, so command enablement is recomputed for the current selection.
      CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
      context.commandFinished();
   }

}
