/*
 * Merges dragged issues into the issue they are dropped on, without showing a dialog.
 * performAction checks for a context entity and a drop destination. For each selected entity it
 * calls MergeIssues.MergeIssuesDND, passing the destination's IssueNumber string as the argument.
 * Finally it refreshes the context entity.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.result.EntityResult;

import java.util.List;

public class MergeIssuesDND extends DefaultExecutable {

   public MergeIssuesDND() {
   }


   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
      if (context.getEntity() == null) {
         throw new CommandException("No item selected (itemWorkflow == true)");
      }

      EntitySelection sel = context.getCommandParameter().getSelection();

      // The destination is the drop target handle; without one there is no issue number to merge
      // into, so the command stops before any call.
      EntityHandle dest = context.getCommandParameter().getDestinationHandle();


      if (dest == null) {
         throw new CommandException("No destination selected (itemWorkflow == true)");
      }

      List<EntityHandle> list = sel.getMultiSelectionList();

      // Each dragged entity is merged on its own; a missing entity stops the loop, and earlier
      // merges remain done.
      for (EntityHandle cur : list) {
         if (cur.getEntity() == null) {
            throw new CommandException("No item selected (itemWorkflow == true)");
         }

         // merge into the issue number of the drop target
         EntityResult r = ServerApi.getClient().callObjectService(EntityResult.class, "MergeIssues.MergeIssuesDND", cur.getEntity().getType(), cur.getEntity(), dest.getAttribute(new AttributeKey("IssueNumber", "BASE", null, null)).getStringValue());

      }
      // Refreshes only the context entity, after all merges have returned.
      CommandTools.forceEntityRefresh(context.getEntity());

      context.closeDialogAndFinish(null);

   }
}
