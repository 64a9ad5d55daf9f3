/*
 * Marks every entity in the command context as read by calling InfoIssue.markRead with an empty
 * dialog. Each row is then removed from its browser when that browser shows the "unread" view, so
 * the list matches the new state without a reload. The command shows no dialog and finishes
 * directly.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.EntityResult;

public class MarkRead extends DefaultExecutable {
   
   public MarkRead() {   
   }

   
   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
   
      for (EntityHandle entityHandle : context.getEntityHandles()) {         

         // Each entity is sent with its own type rather than the command's type, and the returned
         // result is not used.
         EntityResult r = ServerApi.getClient().callObjectService(EntityResult.class, "InfoIssue.markRead", entityHandle.getEntity().getType(), entityHandle.getEntity(), new Dialog());
      
         IView view = entityHandle.getEntityView();
         
         
         if (view instanceof IBrowser) {
            IBrowser b = (IBrowser)view;

            // Only a browser whose root view is "unread" drops the row; other views keep it.
            if (b.getRootBrowserConfig().getKey().getView().equals("unread") == true) {
               // remove line...
               b.remove(new EntityHandle[] { entityHandle });
            }
         }
         
         
         
      }
      
      context.commandFinished();
   }

}
