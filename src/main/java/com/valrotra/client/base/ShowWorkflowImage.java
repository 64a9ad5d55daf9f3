/*
 * Shows a server-rendered workflow image for the selected item in the target image view. The view
 * is cleared and the item refreshed, then the image bytes are fetched and displayed together with
 * the item and a copy of the command.
 */
package com.valrotra.client.base;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IFxImageView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.ObjectResult;

public class ShowWorkflowImage extends DefaultExecutable {

  @Override
  public void performAction(Command command, CommandContext context) throws CommandException {

    IFxImageView workFlowView = (IFxImageView) context.getTargetView(true);

    Entity selectedEntity = context.getEntity();
    
    // Any exception, including a cast or missing-value failure, leaves the view cleared instead of
    // failing the command; the command is reported finished either way.
    try {

      workFlowView.clear();

      CommandTools.forceEntityRefresh(selectedEntity);

      // No attributes are expanded and no arguments are passed.
      ObjectResult r = (ObjectResult) ServerApi.getClient().callObjectService(ObjectResult.class, ExpandAttributes.EMPTY, 
              "IActivitiRuntimeService.generateItemImage", 
              context.getEntity().getType(command.getCommandEntityType().getSystem()), context.getEntity(),
              new Object[0]);

      // update GUI
      workFlowView.setImage(r.getValue().getByteArrayValue(), context.getEntity(), command.cloneCommand(false));

    } catch (Exception e) {
      workFlowView.clear();
    }

    context.commandFinished();
  }

}
