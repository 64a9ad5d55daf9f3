/*
 * Removes each selected entity from the current clipboard, first from the clipboard views held by
 * ClipboardManager and then on the server. Availability is checked per handle.
 */
package com.valrotra.client.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.IClipboard;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

public final class RemoveFromClipboard extends AbstractMultiObjectExecutable {

   public RemoveFromClipboard() {
   }

   /**
    * Available only when the base check passes, a clipboard exists and it holds this handle. A
    * disabled reason is set only in the last case, when the clipboard lacks the handle.
    */
   public boolean isAvailable(Command command, CommandContext context, EntityHandle entityHandle) {
      if (!super.isAvailable(command, context, entityHandle)) {
         return false;
      }
      IClipboard clipboard = CommandTools.getClipboard(context);
      if (clipboard == null) {
         return false;
      }
      if (clipboard.containsHandle(entityHandle)) {
         return true;
      } else {
         context.getCommandConfiguration().setDisabledReason(Translations.get("command.RemoveFromClipboard.disabled.reason"));
         return false;
      }
   }

   public void performAction(Command command, CommandContext context, EntityHandle entityHandle) throws CommandException {
      IClipboard clipboard = CommandTools.getClipboard(context);
      if (clipboard == null) {
         // Without a clipboard the command is canceled and neither the views nor the server are
         // changed.
         context.commandCanceled();
         return;
      }
      // The local views are updated before the server call, both under the clipboard's name.
      ClipboardManager.removeFromClipboards(entityHandle, clipboard.getClipboardName());
      ServerApi.getClient().removeFromClipboard(entityHandle.getEntity(), clipboard.getClipboardName());
      context.commandFinished();
   }
}
