/*
 * Moves resource plan entries through ResourcePlanService.move and copies the updated week columns
 * into the displayed rows. performAction opens a move dialog for the command's entity type. For
 * each context entity, okButtonPressed calls the service, then copies every attribute whose name
 * contains a hyphen into that entity's row dialog. It does the same for all rows in the same
 * browser that match the first entity the service returned.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.EntityListResult;

public class MoveResourcePlanEntry extends DefaultExecutable {
   
   public MoveResourcePlanEntry() {
   }
   
   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
      Dialog dialog = new Dialog();
      showDialogWithEntity(command, context, "ResourcePlanService.move", command.getCommandEntityType(), dialog);
   }

   
   @Override
   public void okButtonPressed(Command command, CommandContext context) throws CommandException {
      for (EntityHandle entityHandle : context.getEntityHandles()) {         

         // Each move is sent with the command's entity type and the shared dialog values; the
         // result lists the entities affected on the server.
         EntityListResult r = ServerApi.getClient().callObjectService(EntityListResult.class, "ResourcePlanService.move", command.getCommandEntityType(), entityHandle.getEntity(), context.getDialogValues());
   
         Dialog current = entityHandle.getEntityDialog();
         
         // copy the dynamic (date named) columns into the displayed dialog
         for (Attribute attribute : entityHandle.getEntity().getAttributeList()) {
            
            // Names containing "-" are the date-named week columns from LoadResourcePlanTable,
            // such as an ISO date string; all other attributes in the dialog are left as they are.
            if (attribute.getName().contains("-") == false) continue;
            
            current.addAttribute(attribute);
         }
         
         
         // The entity's view must be a browser, and the service must return at least one entity,
         // because only element 0 is used to find the target rows.
         IBrowser b = (IBrowser)entityHandle.getEntityView();
         // Finds every row holding the first returned entity under the "default" key, so the
         // target rows also show the new week values.
         EntityHandle[] toHandles = b.getEntityModel().getMatchingChildHandles(null, r.getValue()[0], null, "default");

         for (EntityHandle toHandle : toHandles) {
            Dialog d = toHandle.getEntityDialog();
            
            for (Attribute attribute : toHandle.getEntity().getAttributeList()) {
               
               if (attribute.getName().contains("-") == false) continue;
               
               d.addAttribute(attribute);
            }         
         }

      }
      
      // The dialog is closed and the command finished as two separate steps.
      context.closeDialog();
      context.commandFinished();
   }
   

}
