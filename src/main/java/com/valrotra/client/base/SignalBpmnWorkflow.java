/*
 * Signals a waiting workflow: performAction opens the dialog for the signal operation, and
 * okButtonPressed sends the entered values for the current item to that server operation on the
 * BpmnState type before closing the dialog.
 */
package com.valrotra.client.base;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

public class SignalBpmnWorkflow extends DefaultExecutable {

  @Override
  public void performAction(Command command, CommandContext context) throws CommandException {
    this.showDialogWithEntity(command, context, "IActivitiRuntimeService.signal");
  }

  @Override
  public void okButtonPressed(Command command, CommandContext context) throws CommandException {
    // The server result is not read; an exception here skips closing the dialog.
    ServerApi.getClient().callObjectService(EntityResult.class, "IActivitiRuntimeService.signal", 
        EntityType.getInstance(command.getCommandEntityType().getSystem(), "BpmnState"), context.getEntity(), new Object[]{context.getDialogValues()});
    context.closeDialogAndFinish(null);
  }

}
