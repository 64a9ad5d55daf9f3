/*
 * Upgrades the workflow definition of each selected item after a translated confirmation dialog.
 * Each item's ID is sent to the type-level upgrade service of that item's own type, and the
 * command finishes once every call has returned.
 */
package com.valrotra.client.base;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.PluggableDelete;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.tools.translator.Translations;

public class UpgradeWorkflowDefinition extends DefaultExecutable {

  @Override
  public void performAction(Command command, CommandContext context) throws CommandException {
    boolean b = OptionDialog.getConfirmation(Translations.get("command.UpgradeWorkflow.display"),
        Translations.get("command.UpgradeWorkflow.message"), false, false, context.getEntityHandles(),
        PluggableDelete.ENTITYHANDLE_FORMATTER);
  
    // Declining cancels the command without any server call.
    if(!b) {
      context.commandCanceled();
      return;
    }
  
    for (EntityHandle entityHandle : context.getEntityHandles()) {
      // A CommandException here propagates at once, so later items are not upgraded and
      // commandFinished is not reached.
      ServerApi.getClient().callTypeService(ObjectResult.class, 
          "IActivitiWorkflowService.upgradeWorkflowDefinition", entityHandle.getEntity().getType(), new Object[]{entityHandle.getEntity().getID()});
    }
  
    context.commandFinished(null);
  }

}
