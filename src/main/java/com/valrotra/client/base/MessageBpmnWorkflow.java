/*
 * Sends a workflow message for the current item: performAction shows the dialog for the message
 * operation, and okButtonPressed passes the entered values to that server operation on the
 * BpmnState type, then closes the dialog.
 */
package com.valrotra.client.base;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

public class MessageBpmnWorkflow extends DefaultExecutable {

  @Override
  public void performAction(Command command, CommandContext context) throws CommandException {
    this.showDialogWithEntity(command, context, "IActivitiRuntimeService.message");
  }

  @Override
  public void okButtonPressed(Command command, CommandContext context) throws CommandException {
    // Unlike task completion, only the single context entity is sent, not every selected handle.
    ServerApi.getClient().callObjectService(
        EntityResult.class, 
        "IActivitiRuntimeService.message", 
        EntityType.getInstance(command.getCommandEntityType().getSystem(), "BpmnState"), context.getEntity(), new Object[]{context.getDialogValues()});
    context.closeDialogAndFinish(null);
  }

}
