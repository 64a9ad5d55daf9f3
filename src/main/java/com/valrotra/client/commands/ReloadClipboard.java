/*
 * Fetches a clipboard's relation entries from the server, fills in each entry's destination with
 * fresh entity info, and shows the result through ClipboardManager along with a result count.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.IClipboard;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Relation;

import org.apache.log4j.Logger;

public final class ReloadClipboard extends DefaultExecutable {
   private static final Logger log = Logger.getLogger(ReloadClipboard.class);

   public boolean isAvailable(Command command, CommandContext context) {
      return true;
   }

   public void performAction(Command command, CommandContext context) throws CommandException {
      try {
         IClipboard clipboard = CommandTools.getClipboard(context);
         // With no clipboard view in the context, the "private" clipboard is loaded.
         String clipboardName = clipboard == null ? "private" : clipboard.getClipboardName();
         Relation[] entities = ServerApi.getClient().getClipboard(clipboardName).getValue();
         for(Relation entity : entities) {
            try {
               // A failure for one entry is only logged, so the remaining entries are still
               // fetched and this one is shown without a new destination.
               entity.setDestinationNode(ServerApi.getClient().getInfo(entity.getRightNode().getType(), entity.getRightNode().getID()).getValue());
            } catch(Throwable e) {
               log.warn(entity + " can not be fetched. Reference is invalid or service is not available:" + e.getMessage());
            }
         }
         ClipboardManager.showClipboard(entities, command.getCommandEntityType(), context, clipboardName);
         context.showResultCount(entities.length, context.isCloseDialogOnOk());
         context.commandFinished();
      } catch (Exception e) {
         // Any Exception ends the command through commandFailed instead of propagating.
         context.commandFailed(e);
      }
   }
}
