/*
 * Loads a clipboard from the server only if ClipboardManager has not yet initialized it under that
 * clipboard's name.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.IClipboard;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public final class RestoreClipboard extends DefaultExecutable {
   public boolean isAvailable(Command command, CommandContext context) {
      return true;
   }

   public void performAction(Command command, CommandContext context) throws CommandException {
      IClipboard clipboard = CommandTools.getClipboard(context);
      if (clipboard == null) {
         // Without a clipboard the command is canceled.
         context.commandCanceled();
         return;
      }
      if (!ClipboardManager.isInitalized(clipboard.getClipboardName())) {
         // Delegates to ReloadClipboard with the same command and context, which then finishes or
         // fails the command itself.
         new ReloadClipboard().performAction(command, context);
      } else {
         context.commandFinished();
      }
   }
}
