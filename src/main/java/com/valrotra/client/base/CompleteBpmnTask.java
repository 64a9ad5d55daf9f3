/*
 * Completes workflow tasks in two steps: performAction opens a dialog for the complete operation,
 * and pressing OK sends the dialog values to the server once per selected item, always against the
 * BpmnState type of the command's system, then closes the dialog.
 */
package com.valrotra.client.base;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

public class CompleteBpmnTask extends DefaultExecutable {

  @Override
  public void performAction(Command command, CommandContext context) throws CommandException {
    this.showDialogWithEntity(command, context, "IActivitiRuntimeService.complete");
  }

  @Override
  public void okButtonPressed(Command command, CommandContext context) throws CommandException {
    // The same dialog values are sent for every selected item.
    for(EntityHandle entityHandle : context.getEntityHandles()) {
      ServerApi.getClient().callObjectService(EntityResult.class, "IActivitiRuntimeService.complete"
          , EntityType.getInstance(command.getCommandEntityType().getSystem(), "BpmnState"), entityHandle.getEntity(), 
          new Object[]{context.getDialogValues()});
    }
    context.closeDialogAndFinish(null);
  }

}
