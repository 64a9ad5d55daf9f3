/*
 * Starts a new workflow from a server-supplied dialog. performAction builds a form for the start
 * operation on the PersistentActivitiRoot type, not bound to an entity; okButtonPressed reads the
 * answers, decides whether the workflow belongs to the selected item, and calls the type-level
 * start operation with that item's ID, or null, plus the dialog values.
 */
package com.valrotra.client.base;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

public class StartBpmnWorkflow extends DefaultExecutable {

  @Override
  public void performAction(Command command, CommandContext context) throws CommandException {
    FormConfiguration config = new FormConfiguration(command, context, this);
    config.setDialogCommand("IActivitiWorkflowService.startWorkflowWithDialog");
    config.setFetchServerDialog(true);
    config.setEntityCommand(false);
    config.setEntityType(EntityType.getInstance(command.getCommandEntityType().getSystem(), "PersistentActivitiRoot"));
    config.show();
  }

  @Override
  public void okButtonPressed(Command command, CommandContext context) throws CommandException {
    ClientIDAttribute id = null;
    
    // The ItemWorkflow answer is compared case-insensitively, so "TRUE" also counts.
    boolean itemWorkflow = context.getDialogValues().getStringAttribute("ItemWorkflow",command.getCommandEntityType().getSystem()).equalsIgnoreCase("true");
    
    // Either the command parameter (exactly "true") or the dialog answer makes it an item
    // workflow, which then needs a selected item; without one the command is cancelled and an
    // exception raised.
    if(context.getParameter("itemWorkflow", "false").equals("true") || itemWorkflow) {
      if(context.getEntity() == null) {
        context.commandCanceled();
        throw new CommandException("No item selected (itemWorkflow == true)");
      } else {
        id = context.getEntity().getID();
      }
    }
    
    ServerApi.getClient().callTypeService(EntityResult.class, "IActivitiWorkflowService.startWorkflowWithDialog", 
        EntityType.getInstance(command.getCommandEntityType().getSystem(), "PersistentActivitiRoot"), new Object[]{id, context.getDialogValues()});
    // Only an item workflow has an existing item to refresh.
    if(id != null) {
      CommandTools.forceEntityRefresh(context.getEntity());
    }
    context.closeDialogAndFinish(null);
  }

}
